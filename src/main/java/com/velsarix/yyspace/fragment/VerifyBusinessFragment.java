/*
 * Lets the user submit a business verification: a name, ID number and shop name typed into fields,
 * plus a licence image taken with the camera or picked from the gallery. Tapping the image opens a
 * chooser dialog, and each choice starts an activity with request code 1 or 2. onActivityResult
 * decodes the returned bitmap, scales it, shows it and writes it to rz.jpg in the icon directory,
 * setting imgStatus once that write finishes. rzBusiness checks the fields and imgStatus, then
 * posts that same rz.jpg with a JSON "params" field through uploadMethod, which closes the loading
 * dialog and reports the server's status.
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

public class VerifyBusinessFragment extends BaseFragment {

	
	@ViewInject(R.id.et_re_name)
	private EditText mEtName;
	@ViewInject(R.id.et_re_code)
	private EditText mEtCode;
	@ViewInject(R.id.iv_re_img)
	private ImageView mIvCode;
	
	@ViewInject(R.id.et_re_shop_name)
	private EditText mEtShopName;
	

	private Dialog dialog;

	private LoadingDialog loading;

	/**
	 * True only after saveBitmap has written rz.jpg without an exception. rzBusiness refuses to
	 * send until then, because the upload reads that file from disk and not the displayed bitmap.
	 */
	private boolean imgStatus;
	
	
	@Override
	public View initView() {

		View view = View.inflate(mActivity, R.layout.fragment_rz_shangjia, null);
		// Injection must run before the listener and prefill lines below, since mIvCode and the
		// EditTexts stay null until ViewUtils fills the @ViewInject fields from this view.
		ViewUtils.inject(this,view);
		
		view.findViewById(R.id.btn_rz_save).setOnClickListener(this);
		mIvCode.setOnClickListener(this);
		// Reset on every view creation, so an image prefilled from user.img does not count as
		// uploaded; a new picture must be chosen and saved before submitting.
		imgStatus = false;
		// The form is prefilled only when the shared user record's mobile field holds "shop";
		// otherwise it starts empty.
		if ("shop".equals(UserVerifyFragment.user.mobile)) {
			mEtName.setText(UserVerifyFragment.user.name);
			mEtCode.setText(UserVerifyFragment.user.cardid);
			mIvCode.setImageBitmap(UserVerifyFragment.user.img);
			mEtShopName.setText(UserVerifyFragment.user.shop_name);
		}
		
		return view;
	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rz_save:
			rzBusiness();
			break;
		case R.id.iv_re_img:
			alertPictures();
			break;
		default:
			break;
		}
		
	}

	/**
	 * 选择图片框
	 */
	private void alertPictures() {

		View view = View.inflate(UIUtils.getContext(), R.layout.dialog_pictures_item, null);
		TextView paizhao = (TextView) view.findViewById(R.id.dialog_pictures);
		TextView xiangce = (TextView) view.findViewById(R.id.dialog_album);
		xiangce.setText("从相册选择");

		// 照相
		paizhao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.s("照相");
				// 1）打开系统的照相app 传入请求码
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 1 is matched in onActivityResult, where the camera's bitmap is read
				// from the "data" extra; without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a
				// small thumbnail there.
				startActivityForResult(intent, 1);

				dialog.dismiss();
			}
		});

		// 相册
		xiangce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.s("相册");
				dialog.dismiss();

				Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 2 makes onActivityResult resolve the picked content URI to a file
				// path through the MediaStore DATA column.
				startActivityForResult(i, 2);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		

		// Kept in a field so the two click handlers above can dismiss it; a new dialog replaces it
		// on every tap of the image.
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.s("requestCode" + requestCode + "resultCode" + resultCode);
		Bitmap bitmap = null;
		// A cancelled or failed result leaves bitmap null, so nothing is shown or saved and
		// imgStatus keeps its earlier value.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:// 照片回调结果
				bitmap = (Bitmap) data.getExtras().get("data");
				break;

			case 2:// 相册回调结果
				Uri originalUri = data.getData(); // 获得图片的uri

				ContentResolver resolver = UIUtils.getContext().getContentResolver();

				String[] proj = { MediaStore.Images.Media.DATA };
				// 查询媒体库中该图片的文件路径
				Cursor cursor = resolver.query(originalUri, proj, null, null, null);
				// Without a cursor the path cannot be looked up; breaking out leaves bitmap null.
				if (cursor == null) {
					break;
				}
				try {
					// 获得用户选择的图片路径所在列的索引值
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					String path = cursor.getString(column_index);

					// decodeFile returns null for a path it cannot decode, which the null check
					// below treats like no selection.
					bitmap = BitmapFactory.decodeFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}

				break;
			default:
				break;
			}

			// The bitmap is scaled with factor 0.5f before both display and saving, so the view
			// and the uploaded file hold the same image.
			if (bitmap != null) {
				// 重新生成图片的尺寸
				bitmap = BitmapUtils.resizeBmp(bitmap, 0.5f);
				// 显示一张图片
				mIvCode.setImageBitmap(bitmap);
				// 保存图片到本地
				saveBitmap(bitmap);
			}
		}

	}

	/**
	 * 保存Bitmap到本地
	 */
	public void saveBitmap(Bitmap bitmap) {
		LogUtils.e("保存头像");
		// 准备File对象
		File f = new File(FileUtils.getIconDir(), "rz.jpg");
		// 如果文件存在 先删除文件
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out = null;
		try {
			// 输出流 将数据写入到文件中
			out = new FileOutputStream(f);
			// 将bitmap采用jpg格式保存到文件中 0-100 100表示最高质量
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();
			
			// 保存图片成功
			imgStatus = true;
			LogUtils.e("已经保存");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) out.close();
			} catch (Exception ex) {
			}
		}
	}
	
	
	/**
	 * 认证商家
	 */
	private void rzBusiness() {
		// 准备数据
		final String name = mEtName.getText().toString().trim();
		// Checks run in this order: name, ID number, shop name, image. The first missing one shows
		// its toast and stops, so later gaps are not reported in the same tap.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(mActivity, "名字不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		final String cardid = mEtCode.getText().toString().trim();
		if (TextUtils.isEmpty(cardid)) {
			Toast.makeText(mActivity, "身份证不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		final String shopName = mEtShopName.getText().toString().trim();
		if (TextUtils.isEmpty(shopName)) {
			Toast.makeText(mActivity, "商家名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		if(!imgStatus){
			Toast.makeText(mActivity, "请先上传营业执照", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stored in a field because the callbacks in uploadMethod dismiss it on both success and
		// failure.
		loading = new LoadingDialog(mActivity);
		loading.show();
		
		RequestParams params = new RequestParams();
		
		// The image is sent as a multipart file part named "img", read from the same path that
		// saveBitmap writes.
		params.addBodyParameter("img", new File(FileUtils.getIconDir(), "rz.jpg"));  
		try {
			String uid = PrefUtils.getString("uid", "", mActivity);
			List<NameValuePair> pair = new ArrayList<NameValuePair>();
			// The text fields are packed into one JSON string sent as the "params" body parameter,
			// with type fixed to "shop", e.g. {"uid":"7","type":"shop","name":...}; uid falls back
			// to "" when none is stored.
			JSONObject json = new JSONObject();
			json.put("uid", uid);       //String域值
			json.put("type", "shop");
			json.put("name", name);       //String域值
			json.put("cardid", cardid);       //String域值
			json.put("shop_name", shopName);       //String域值
			
			
			LogUtils.i("request:"+json.toString());
			
			pair.add(new BasicNameValuePair("params", json.toString()));
			
			params.addBodyParameter(pair);
			
		} catch (Exception e) {
		}
		
		String uploadHost = "http://verify.example/index.php/App/User/rz";
		
		
		/**
		 * Post请求进行图片的上传  
		 */
		uploadMethod(params, uploadHost);			
	}

	
	/**
	 * Sends params as a POST through xUtils HttpUtils; the callbacks run after the request
	 * completes.
	 */
	private void uploadMethod(RequestParams params,String uploadHost){
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						String result = responseInfo.result;
						LogUtils.i("result   "+result);
						
						loading.dismiss();
						
						try {
							JSONObject jsonSrc = new JSONObject(result);
							// Status "1" means accepted: a toast, then finish(). Any other status
							// shows the "msg" field of the reply's "rz" object. A reply that is
							// not JSON or lacks these keys is only logged, with no toast.
							String status = jsonSrc.getString("status");
							if("1".equals(status)){
								
								Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
								finish();
								
							}else {
								String msg = jsonSrc.getJSONObject("rz").getString("msg");
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
							loading.dismiss();
							// Shows the error text that the library passes for the failed request.
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

}
