/*
 * Lets the user pay for the order selected in OrderManageFragment. It shows that order's bank
 * card, order number and bank name, takes a receipt picture from the camera or gallery, saves it
 * as a JPEG, and uploads it with the order id, number and uid. A successful upload sets the shared
 * order's state to 1 and closes the screen; the order can also be cancelled through a confirmation
 * dialog and a background request. Submitting does nothing until a picture has been saved
 * (imgState), and loadState stops a second upload from starting while one is running.
 */
package com.velsarix.yyspace.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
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

public class OrderPayFragment extends BaseFragment {

	@ViewInject(R.id.iv_order_pay_img)
	private ImageView mIvPic;

	/**
	 * dialog holds the picture-source chooser so its option listeners can dismiss it; loading is
	 * the progress dialog shown during an upload and cancelled by both upload callbacks.
	 */
	private Dialog dialog;
	private LoadingDialog loading;
	
	/**
	 * imgState turns true only inside saveBitmap, after the file is written; loadState is set when
	 * an upload starts and cleared on success, server error, parse error and network failure.
	 */
	private boolean imgState;
	private boolean loadState;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_order_pay, null);
		ViewUtils.inject(this, view);

		// 图片是否已保存
		imgState = false;
		// 是否已经上传或正在上传图片
		loadState = false;

		view.findViewById(R.id.iv_order_pay_hint).setOnClickListener(this);
		view.findViewById(R.id.btn_order_pay_cancel).setOnClickListener(this);
		view.findViewById(R.id.btn_order_pay_save).setOnClickListener(this);
		mIvPic.setOnClickListener(this);

		// 设置数据
		((TextView)view.findViewById(R.id.tv_order_pay_bankcard)).setText(OrderManageFragment.order.bankCard);
		((TextView)view.findViewById(R.id.tv_order_pay_sn)).setText(OrderManageFragment.order.sn);
		((TextView)view.findViewById(R.id.tv_order_pay_bankName)).setText(OrderManageFragment.order.bankName);
		return view;
	}

	@Override
	public void onClick(View v) {
		
		// The picture, the hint icon, cancel and submit all report here because initView
		// registered this fragment as their click listener.
		switch(v.getId()){

		// 选择图片
		case R.id.iv_order_pay_img:
			alertPictures();
			break;

			// 支付提示
		case R.id.iv_order_pay_hint:
			Intent intent = new Intent(mActivity, DialogPayWindow.class);
			// The hint window gets the drawable resource id to display as the "img" extra.
			intent.putExtra("img", R.drawable.ic_order_pay_hint);
			startActivity(intent);
			break;

			// 放弃订单
		case R.id.btn_order_pay_cancel:
			cancelOrder();
			break;
			
		case R.id.btn_order_pay_save:
			loadImageServer();
			break;

			default:
				break;
		}
	}

	/**
	 * 取消订单
	 */
	private void cancelOrder(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("取消订单?").setMessage("您确定要取消这个订单吗？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The outcome is handled by CancelOrderAsync, which closes this screen whether or
				// not the cancel succeeded.
				new CancelOrderAsync().execute();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create().show();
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
	
	/**
	 * 异步取消订单
	 *
	 */
	class CancelOrderAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
			para.add(new NetParamsInfo("order_id", OrderManageFragment.order.id));                           
			// The network call sits outside the try, so only errors from JSON parsing are turned
			// into status "0".
			String response = BaseProtocol.loadNetData("http://orders.example/index.php/App/Index/cancelOrder", para);

			try {
				
				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.getString("status");
				publishProgress(status);
			} catch (Exception e) {				
				publishProgress("0");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
			// Both branches finish the screen; only the toast text differs.
			if("1".equals(values[0])){

				Toast.makeText(mActivity, "取消订单成功", Toast.LENGTH_SHORT).show();
				finish();
			}else{

				Toast.makeText(mActivity, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * 上传到服务器
	 */
	private void loadImageServer(){

		// Submit first requires a saved picture, then ignores presses while an upload is still
		// running.
		if(!imgState){

			Toast.makeText(mActivity, "您还没有上传图片", Toast.LENGTH_SHORT).show();
		
		}else if(!loadState){

			loadState = true;

			loading = new LoadingDialog(mActivity);
			loading.show();

			RequestParams params = new RequestParams();
			String uploadHost = "http://orders.example/index.php/App/Index/paySub";
			// Uploads the same file name that saveBitmap writes, so the most recently chosen
			// picture is sent.
			params.addBodyParameter("order_img", new File(FileUtils.getIconDir(), "bank_pic.jpg"));

			try {

				String uid = PrefUtils.getString("uid", "", mActivity);
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				// The order id, order number and uid are packed into one JSON string, sent as the
				// "params" form field next to the image.
				JSONObject json = new JSONObject();
				json.put("order_id", OrderManageFragment.order.id);
				json.put("order_sn", OrderManageFragment.order.sn);
				json.put("uid", uid);

				LogUtils.i("request:" + json.toString());
				pair.add(new BasicNameValuePair("params", json.toString()));
				
				params.addBodyParameter(pair);
			
			} catch (Exception e) {
			}
			
			// If building the JSON throws, the empty catch lets the request go out with only the
			// image part.
			uploadMethod(params, uploadHost);
		}
	}
	
	/**
	 * 上传
	 * @param params
	 * @param uploadHost
	 */
	private void uploadMethod(RequestParams params, String uploadHost) {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				String result = responseInfo.result;
				LogUtils.i("result   "+result);
				// The progress dialog is closed before parsing, so it disappears on every
				// response.
				loading.cancel();
				
				try {
					JSONObject jsonSrc = new JSONObject(result);
					String status = jsonSrc.getString("status");
					
					// Status "1" marks the shared order as paid (state 1), which the order list
					// shows when it resumes. Other statuses read the message from the nested
					// paySub object.
					if("1".equals(status)){
						Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
						loadState = false;
						OrderManageFragment.order.state = 1;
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
	 * 弹出框选取照片
	 */
	private void alertPictures(){

		View view = View.inflate(UIUtils.getContext(), R.layout.dialog_pictures_item, null);
		TextView paizhao = (TextView) view.findViewById(R.id.dialog_pictures);
		TextView xiangce = (TextView) view.findViewById(R.id.dialog_album);
		xiangce.setText("从相册选择");

		paizhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				LogUtils.s("照相");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 1 marks a camera capture and 2 a gallery pick; onActivityResult
				// branches on these values.
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});

		xiangce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				LogUtils.s("相册");
				dialog.dismiss();
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 2);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		LogUtils.s("requestCode" + requestCode + "resultCode" + resultCode);

		Bitmap bitmap = null;

		// On cancel or any other result code, bitmap stays null and the picture and saved file are
		// left unchanged.
		if(resultCode == Activity.RESULT_OK){

			switch (requestCode){

				case 1:
					// Without an output location, the camera returns only a small bitmap in the
					// "data" extra, not a file.
					bitmap = (Bitmap) data.getExtras().get("data");
					break;

				case 2:

					Uri originalUri = data.getData();
					ContentResolver resolver = UIUtils.getContext().getContentResolver();
					// The gallery Uri is resolved to a file path through the MediaStore DATA
					// column of the first row, and that file is decoded.
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor cursor = resolver.query(originalUri, proj, null, null, null);

					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					cursor.close();
					bitmap = BitmapFactory.decodeFile(path);
					break;
			}
		}

		if(bitmap != null){
			// The picture is cropped, then scaled by a factor of 0.6, shown, and saved; the save
			// is what enables submitting.
			bitmap = BitmapUtils.imageCrop(bitmap);
			bitmap = BitmapUtils.resizeBmp(bitmap, 0.6f);
			mIvPic.setImageBitmap(bitmap);
			saveBitmap(bitmap);
		}
	}

	public void saveBitmap(Bitmap bitmap){

		LogUtils.e("保存头像");
		
		File file = new File(FileUtils.getIconDir(), "bank_pic.jpg");
		// The old file is removed first so the new picture replaces it under the same name.
		if(file.exists()){
			file.delete();
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Written as JPEG at quality 80. If any step throws, imgState keeps its earlier value
			// and the stream is closed in the catch.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			LogUtils.e("已经保存");
			imgState = true;
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if(out != null) out.close();
			} catch (Exception ex) {
			}
		}
	}
}
