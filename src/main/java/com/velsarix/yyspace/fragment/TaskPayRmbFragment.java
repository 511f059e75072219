/*
 * Lets the user attach a photo of a bank transfer, taken with the camera or picked from the
 * gallery, and submit it for the current order. The picture is cropped, scaled, shown, and written
 * to a fixed JPEG file. On submit, that file is uploaded together with the order id, order number
 * and saved uid. Order data comes from the static TaskProcessFragment.order, so that field must be
 * filled before this view is built. Two flags hold the state between calls: imgState blocks
 * submission until a picture has been saved, and loadState blocks a second submit while a request
 * is running.
 */
package com.velsarix.yyspace.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.FileUtils;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.velsarix.yyspace.view.DialogPayWindow;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买积分页面
 */
public class TaskPayRmbFragment extends BaseFragment {

	@ViewInject(R.id.iv_order_pay_img)
	private ImageView mIvPic; 
	/**
	 * Set to true only inside saveBitmap, after the JPEG stream has been written and closed.
	 */
	private boolean imgState;	//图片是否已保存
	/**
	 * Set when an upload starts and reset in every branch of both upload callbacks, so a failed or
	 * rejected submit can be tried again.
	 */
	private boolean loadState; //是否正在提交
	/**
	 * Kept as a field so the two option listeners in alertPictures can dismiss the dialog that
	 * contains them.
	 */
	private Dialog dialog;
	/**
	 * A new dialog is created for each upload and cancelled in whichever callback runs first.
	 */
	private LoadingDialog loading;
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_order_pay, null);
		ViewUtils.inject(this, view);
		
		imgState = false;
		loadState = false;
		
		view.findViewById(R.id.iv_order_pay_hint).setOnClickListener(this);
		view.findViewById(R.id.btn_order_pay_save).setOnClickListener(this);
		this.mIvPic.setOnClickListener(this);
		// The cancel button in the shared order-pay layout is hidden on this page.
		view.findViewById(R.id.btn_order_pay_cancel).setVisibility(View.GONE);
		
		((TextView)view.findViewById(R.id.tv_order_pay_bankcard))	//银行卡号
		.setText(TaskProcessFragment.order.bankCard);
		((TextView)view.findViewById(R.id.tv_order_pay_sn))		//订单编号
		.setText(TaskProcessFragment.order.sn);
		((TextView)view.findViewById(R.id.tv_order_pay_bankName)) //银行卡名字
		.setText(TaskProcessFragment.order.bankName);
		
		LogUtils.e("" + TaskProcessFragment.order.bankCard);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_order_pay_img: //选择图片
			alertPictures();
			break;
		case R.id.iv_order_pay_hint: //帮助
			Intent intent = new Intent(mActivity,DialogPayWindow.class);
			intent.putExtra("img", R.drawable.ic_order_pay_hint);
			startActivity(intent);
			break;
		case R.id.btn_order_pay_save: //提交
			loadImageServer();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows a toast if no picture has been saved yet. If an upload is already running, the click
	 * is silently ignored.
	 */
	private void loadImageServer(){
		if(imgState == false){
			Toast.makeText(mActivity, "您还没有上传图片", Toast.LENGTH_SHORT).show();
		}else if(loadState == false){
			loadState = true;
			
			this.loading = new LoadingDialog(mActivity);
			this.loading.show();
			
			RequestParams params = new RequestParams();
			// Uses the same directory and file name that saveBitmap writes, so the most recently
			// chosen picture is the one sent.
			params.addBodyParameter("order_img", new File(FileUtils.getIconDir(), "bank_pic.jpg")); //上传的图片
			try {
				String uid = PrefUtils.getString("uid", "", mActivity);
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
			
				// The order fields and uid travel as one JSON string in a body field named
				// "params", alongside the file part "order_img".
				JSONObject json = new JSONObject();
				json.put("order_id", TaskProcessFragment.order.id);
				json.put("order_sn", TaskProcessFragment.order.sn);
				json.put("uid", uid);
			
				LogUtils.i("request:" + json.toString());
				pair.add(new BasicNameValuePair("params", json.toString()));
				
				params.addBodyParameter(pair);
			} catch (Exception e) {
			}
			
			uploadMethod(params,"http://app.server.example/index.php/App/Index/paySub");
		}
	}

	/**
	 * Sends a POST and handles the reply on the callback. If status is "1", the page closes. Any
	 * other status shows the text at paySub.msg. A body that is not the expected JSON shows a
	 * network-error toast. On a transport failure, the library's message is shown.
	 */
	private void uploadMethod(RequestParams params,String uploadHost) {
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				LogUtils.i("result   "+result);
				
				// The loading dialog is closed before parsing, so it disappears even when the body
				// cannot be parsed.
				loading.cancel();
				try {
					JSONObject jsonSrc = new JSONObject(result);
					String status = jsonSrc.getString("status");
					
					if("1".equals(status)){
						Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
						loadState = false;
						finish();
					}else{
						loadState = false;
						String msg = jsonSrc.getJSONObject("paySub").getString("msg");
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadState = false;
					Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.cancel();
				loadState = false;
				
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}
	/**
	 * Builds a two-option chooser. The camera option starts a capture with request code 1, and the
	 * album option starts a gallery pick with request code 2. onActivityResult matches these same
	 * codes.
	 */
	private void alertPictures() {
		View view = View.inflate(UIUtils.getContext(), R.layout.dialog_pictures_item, null);
		
		TextView paizhao = (TextView) view.findViewById(R.id.dialog_pictures);
		TextView xiangce = (TextView) view.findViewById(R.id.dialog_album);
		
		// Only the album label is set here; the camera label comes from the layout.
		xiangce.setText("从相册选择");
		paizhao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtils.s("照相");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 1);
				
				dialog.dismiss();
			}
		});
		
		xiangce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtils.s("相册");
				dialog.dismiss();
				Intent i = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 2);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Code 1 reads the Bitmap that the camera returns in the "data" extra. Code 2 resolves the
	 * picked URI to a file path through the MediaColumns.DATA column and decodes that file. A
	 * non-OK result or an unknown code leaves bitmap null, so the preview and the saved file stay
	 * unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		LogUtils.s("requestCode"+requestCode +"resultCode"+resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//照相
			case 1:
				bitmap = (Bitmap) data.getExtras().get("data");
				break;
			//相册
			case 2:
				Uri originalUri = data.getData();
				ContentResolver resolver = UIUtils.getContext()
						.getContentResolver();
				String[] proj = { MediaColumns.DATA };
				Cursor cursor = resolver.query(originalUri, proj,
						null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaColumns.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				cursor.close();
				bitmap = BitmapFactory.decodeFile(path);
				break;	
			}
			
			if(bitmap != null){
				// The picture goes through BitmapUtils.imageCrop and then resizeBmp with factor
				// 0.6. It is then both displayed and saved, so the preview matches the uploaded
				// file.
				bitmap = BitmapUtils.resizeBmp(BitmapUtils.imageCrop(bitmap), 0.6f);
			
				this.mIvPic.setImageBitmap(bitmap);
				saveBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Deletes any earlier file and writes the bitmap as a JPEG at quality 80. imgState is set only
	 * once the flush and close have succeeded.
	 */
	public void saveBitmap(Bitmap bitmap) {
		
		LogUtils.e("保存头像");
		File f = new File(FileUtils.getIconDir(), "bank_pic.jpg");
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); // 转换完成
			out.flush();
			out.close();
			LogUtils.e("已经保存");
			imgState = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class CancelPay extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
		}
	}
}
