/*
 * Shows the user's profile page and handles logging out, checking for app updates and changing the
 * avatar. initView wires the click targets, makes a fresh shared static user and starts a silent
 * version check. initData fills that user from the server, and refreshView and onResume draw it.
 * CheckVersionAsync compares versions off the main thread and hands the result to handler, which
 * may open the update dialog. A new avatar from the camera or gallery is cropped, resized, shown,
 * written to a JPEG file and then uploaded, in that order.
 */
package com.velsarix.yyspace.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.activity.LoginActivity;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.UserInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.FileUtils;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerMyFragment extends BaseFragment {

	/**
	 * Shows the avatar loaded in initData, or a newly taken or picked one after onActivityResult.
	 */
	@ViewInject(R.id.iv_user_toupic)
	private ImageView mIvPic;
	
	@ViewInject(R.id.tv_user_info)
	private TextView mTvInfo;

	/**
	 * Download address of the package, written by CheckVersionAsync on its worker thread and read
	 * by the update dialog's download button.
	 */
	private String appUrl;

	/**
	 * Stays false for the automatic check started by initView and becomes true once the user taps
	 * check update; it only decides whether an up-to-date result produces a toast.
	 */
	private boolean isCheck;

	/**
	 * Holds the dialog shown last, either the update prompt or the avatar source picker; the
	 * picker's listeners dismiss whatever this field holds when they run.
	 */
	private AlertDialog dialog;

	/**
	 * Static, so other code can read it without a reference to this fragment; it is replaced by an
	 * empty object each time initView runs.
	 */
	public static UserInfo user;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.pager_my, null);
		ViewUtils.inject(this, view);
		// Reset so that the check started below stays silent when the app is already current.
		isCheck = false;
		view.findViewById(R.id.ll_user_info).setOnClickListener(this);
		view.findViewById(R.id.ll_user_record).setOnClickListener(this);
		view.findViewById(R.id.ll_user_verify).setOnClickListener(this);
		view.findViewById(R.id.ll_user_follow).setOnClickListener(this);
		view.findViewById(R.id.ll_user_msg).setOnClickListener(this);
		view.findViewById(R.id.ll_user_spread).setOnClickListener(this);
		view.findViewById(R.id.ll_user_feedback).setOnClickListener(this);
		view.findViewById(R.id.ll_user_tast_manage).setOnClickListener(this);

		view.findViewById(R.id.ll_updata_pwd).setOnClickListener(this);
		view.findViewById(R.id.ll_updata_version).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel_user).setOnClickListener(this);
		mIvPic.setOnClickListener(this);
		// Any data loaded earlier is dropped here until initData fills this new object again.
		user = new UserInfo();
		new CheckVersionAsync().execute();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_user_toupic:// 头像
			alertPictures();
			break;
		case R.id.ll_user_info:// 修改用户信息

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_INFO);
			break;
		case R.id.ll_user_record:// 发布记录

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_RECORD);
			break;
		case R.id.ll_user_tast_manage:// 任务管理

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.TASK_MANAGE);
			break;
		case R.id.ll_user_verify:// 用户验证

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_VERIFY);
			break;
		case R.id.ll_user_follow:// 用户关注

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_FOLLOW);

			break;
		case R.id.ll_user_msg:// 消息中心

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_MESSAGE);

			break;
		case R.id.ll_user_spread:// 推广管理

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_SPREAD);

			break;
		case R.id.ll_user_feedback:// 意见反馈

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_FEEDBACK);

			break;
		case R.id.ll_updata_pwd:// 修改密码

			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_UPDATEPWD);
			break;
		case R.id.ll_updata_version:// 检查更新
			// Set before the task starts so handler will report an up-to-date result as a toast.
			isCheck = true;
			new CheckVersionAsync().execute();

			break;
		case R.id.btn_cancel_user:// 注销用户
			// The stored login flag is cleared before LoginActivity is started, and the process is
			// then ended with System.exit(0).
			PrefUtils.putBoolean("login_state", false, mActivity);
			Intent intent = new Intent(mActivity, LoginActivity.class);
			startActivity(intent);
			System.exit(0);
			break;
		}
	}

	@Override
	public void initData() {
		try {
			// An empty string is used when no uid is stored, and it is still sent as userid.
			String uid = PrefUtils.getString("uid", "", mActivity);
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
			para.add(new NetParamsInfo("userid", uid));
			String response = BaseProtocol.loadNetData(
					"http://app.example/index.php/App/User/userIndex", para);
			JSONObject json = new JSONObject(response);
			JSONObject userIndex = json.getJSONObject("userIndex");
			JSONArray jsonArray = userIndex.getJSONArray("result");
			// Only the first record is read; an empty array throws, which lands in the catch
			// below.
			JSONObject result = jsonArray.getJSONObject(0);
			String name = result.getString("name");
			String mobile = result.getString("mobile");
			String address = result.getString("address");
			String wx = result.getString("wx");
			String qq = result.getString("qq");
			String yun = result.getString("y_account");
			Bitmap bitmap = BitmapUtils.getBitmap(result.getString("toupic"));
			user.name=name;
			user.mobile=mobile;
			user.uid=uid;
			user.address=address;
			user.wx=wx;
			user.qq=qq;
			user.yun = yun;
			user.img=bitmap;
			// org.json turns a JSON null into the text "null" through getString, so a missing
			// address arrives as "null" and is shown as empty instead; name and mobile get no such
			// replacement.
			if ("null".equals(address)) {
				user.address = "";
			}
			if ("null".equals(wx)) {
				user.wx = "";
			}
			if("null".equals(yun)){
				user.yun = "";
			}
			
			if("null".equals(qq)){
				user.qq = "";
			}
			
			

		} catch (Exception e) {
			//加载失败时不显示null并提示
			user.name = "";
			// The toast goes through UIUtils.postTaskSafely rather than being shown directly.
			UIUtils.postTaskSafely(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void refreshView() {
		// img stays null when the avatar could not be loaded, so the layout's own image is kept.
		if (user.img != null) {
			mIvPic.setImageBitmap(user.img);
		}
		mTvInfo.setText("用户名：" + user.name);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the name from the shared user on each resume, so a change to user.name made
		// while the page was hidden shows on return.
		mTvInfo.setText("用户名：" + user.name);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Overrides dispatchMessage: what 0 opens the update dialog, what 1 toasts only for a
		// user-started check, and other values do nothing.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:

				alertUpdateVersion();
				break;
			case 1:
				if (isCheck) {
					Toast.makeText(getActivity(), "已经是最新版本",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * The "确定" button, set as the negative button, queues a download of appUrl into the public
	 * Downloads folder as YYSpace.apk. The "取消" button, set as the positive one, dismisses the
	 * dialog and calls UIUtils.exit(), so turning down the update leaves the app.
	 */
	private void alertUpdateVersion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("有新的版本可以更新");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DownloadManager manager = (DownloadManager) mActivity
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request down = new DownloadManager.Request(Uri.parse(appUrl));
				down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "YYSpace.apk");
				// Restricted to Wi-Fi, so the system download waits until a Wi-Fi connection is
				// available.
				down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				manager.enqueue(down);
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				UIUtils.exit();
			}
		});

		dialog = builder.create();
		dialog.show();

	}

	/**
	 * Runs the version fetch off the main thread and passes its outcome through publishProgress,
	 * so the comparison result reaches the main thread. The return value is always null and is not
	 * used.
	 */
	class CheckVersionAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String url = "http://app.example/index.php/App/User/banben";
				String jsonSrc = BaseProtocol.loadNetData(url, null);
				JSONObject jsonObject = new JSONObject(jsonSrc);
				JSONObject banJson = jsonObject.getJSONObject("banben");
				String version = banJson.getString("banbenid");
				// Stored before the comparison so the address is already set when the update
				// dialog can appear.
				appUrl = banJson.getString("appurl");
				String appVersion = UIUtils.getAppVersion();

				// Exact string equality: server "1.3" against app "1.2" counts as an update, and
				// so would any other difference, including an older server value. Only
				// JSONException is caught here.
				if (version.equals(appVersion)) {
					publishProgress(1);
				} else {
					publishProgress(0);
				}
				LogUtils.i("version" + version + "  appVersion  " + appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread; an up-to-date result is delivered after 500 ms, while an
			// update prompt is sent at once.
			Message msg = new Message();
			switch (values[0]) {
			case 1:
				msg.what = 1;
				handler.sendMessageDelayed(msg, 500);
				break;
			case 0:
				msg.what = 0;
				handler.sendMessage(msg);
				break;
			}
		}

	}

	
	
	/**
	 * Offers two sources for the avatar, the camera with request code 1 and the image gallery with
	 * request code 2. Each choice dismisses the picker through the dialog field, which this method
	 * assigns.
	 */
	private void alertPictures() {
		View view = View.inflate(UIUtils.getContext(),
				R.layout.dialog_pictures_item, null);
		TextView  paizhao = (TextView) view.findViewById(R.id.dialog_pictures);
		TextView xiangce = (TextView) view.findViewById(R.id.dialog_album);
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
				Intent i = new Intent(Intent.ACTION_PICK,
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
	 * A result other than RESULT_OK is ignored. Code 1 reads the small bitmap the camera returns
	 * in the "data" extra. Code 2 looks up the file path of the chosen gallery item through its
	 * DATA column and decodes that file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.s("requestCode"+requestCode+"resultCode"+resultCode);
		Bitmap bitmap = null;
		if(resultCode != Activity.RESULT_OK){
			return;
		}
		switch (requestCode) {
		case 1:
			bitmap = (Bitmap) data.getExtras().get("data");
			break;
		case 2:
			Uri originalUri = data.getData();
			ContentResolver resolver = UIUtils.getContext().getContentResolver();
			String[] proj = { MediaStore.Images.Media.DATA };  
            // 查询所选图片的文件路径
            Cursor cursor = resolver.query(originalUri, proj, null, null, null);   
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
            //将光标移至开头 ，这个很重要，不小心很容易引起越界  
            cursor.moveToFirst();  
            //最后根据索引值获取图片路径  
            String path = cursor.getString(column_index);  
            cursor.close();
	        
			 bitmap = BitmapFactory.decodeFile(path);
			break;
		}
		// The same bitmap is cropped, resized with factor 0.6f, displayed and saved, so the image
		// on screen matches the one uploaded.
		if(bitmap!=null){
			bitmap=BitmapUtils.imageCrop(bitmap);
			bitmap=BitmapUtils.resizeBmp(bitmap, 0.6f);
			mIvPic.setImageBitmap(bitmap);
			saveBitmap(bitmap);
		}
	}
	
	
	/**
	 * Replaces user.jpg in the icon directory with a JPEG at quality 80. The upload starts only
	 * after the stream has been flushed and closed without error; if writing fails, nothing is
	 * uploaded.
	 */
	public void saveBitmap(Bitmap bitmap) {
		LogUtils.e("保存头像");
		File f = new File(FileUtils.getIconDir(), "user.jpg");
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			LogUtils.e("已经保存");
			saveImage();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) out.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sends a multipart POST with the saved file as "img" and a "params" part holding JSON such as
	 * {"userid":"42"}. If building that JSON fails, the error is swallowed and the file is still
	 * sent. A status of "1" shows a success toast; any other status shows the msg field inside
	 * touPic.
	 */
	private void saveImage() {

		RequestParams params = new RequestParams();
		params.addBodyParameter("img", new File(FileUtils.getIconDir(), "user.jpg"));
		try {
			String uid = PrefUtils.getString("uid", "", mActivity);
			List<NameValuePair> pair = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			json.put("userid", uid);
			pair.add(new BasicNameValuePair("params", json.toString()));
			params.addBodyParameter(pair);
		} catch (Exception e) {

		}

		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.POST,
				"http://app.example/index.php/App/User/touPic", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						LogUtils.i("result   " + result);
						try {
							JSONObject jsonSrc = new JSONObject(result);
							String status = jsonSrc.getString("status");
							if("1".equals(status)){
								Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
							}else{
								JSONObject jsonObject = jsonSrc.getJSONObject("touPic");
								String msg = jsonObject.getString("msg");
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
								.show();

					}
				});

	}



}
