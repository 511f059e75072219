/*
 * Loads the signed-in user's profile, shows it in editable fields and submits the edits. initData
 * fetches the profile into user, and refreshView copies user into the fields, so refreshView needs
 * initData to have run. onClick builds the request from the non-empty fields and starts UploadInfo
 * behind a loading dialog. uploadStatus blocks repeat taps until onProgressUpdate clears it. On
 * success the new name is written into the shared PagerMyFragment.user and the page closes.
 */
package com.velsarix.yyspace.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.UserInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoFragment extends BaseFragment {

	/**
	 * Never left null after initData: the catch branch replaces it with an empty UserInfo, so
	 * refreshView can still run.
	 */
	private UserInfo user;

	@ViewInject(R.id.et_user_name)
	private EditText mEtName;
	
	@ViewInject(R.id.et_user_mobile)
	private TextView mEtMobile;
	
	@ViewInject(R.id.et_user_qq)
	private EditText mEtQq;
	
	@ViewInject(R.id.et_user_wx)
	private EditText mEtWeChat;
	
	@ViewInject(R.id.et_user_yun)
	private EditText mEtYunMobile;
	
	@ViewInject(R.id.et_user_address)
	private EditText mEtAddress;
	
	//用于阻断二次数据提交
	private boolean uploadStatus;
	//传值缓存
	private String name;
	//加载动画窗体
	private LoadingDialog dialog;
	
	@Override
	public View initView() {
		//加载自定义子页面
		View view = View.inflate(mActivity, R.layout.fragment_user_info, null);
		//注入属性
		ViewUtils.inject(this, view);
		//重置二次数据提交阻断标记位
		uploadStatus = false;
		//绑定点击监听
		view.findViewById(R.id.btn_user_info).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void initData() {
		try {
			//获取Prefs参数
			String uid = PrefUtils.getString("uid","",mActivity);
			//拼接参数
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();	
			para.add(new NetParamsInfo("userid", uid));
			//交互获取用户信息
			String result = BaseProtocol.loadNetData("http://api.backend.example/index.php/App/User/userIndex",para);
			JSONObject json = new JSONObject(result);
			JSONObject userIndex = json.getJSONObject("userIndex");
			//获取信息数组
			JSONArray jsonArray = userIndex.getJSONArray("result");
			//解析参数
			JSONObject result1 = jsonArray.getJSONObject(0);
			String name = result1.getString("name");
			String mobile = result1.getString("mobile");
			String address = result1.getString("address");
			String wx = result1.getString("wx");
			String qq = result1.getString("qq");
			String yun = result1.getString("y_account");
			String img = result1.getString("toupic");
			//转换图片
			Bitmap bitmap = BitmapUtils.getBitmap(img);
			//保存信息
			user = new UserInfo();
			user.name = name;
			user.mobile = mobile;
			user.uid = uid;
			user.address = address;
			user.wx = wx;
			user.qq = qq;
			user.yun = yun;
			user.img =bitmap;
			//处理空数据
			if ("null".equals(address)) {
				user.address = "";
			}
			if ("null".equals(wx)) {
				user.wx = "";
			}
			if ("null".equals(yun)) {
				user.yun = "";
			}
			if ("null".equals(qq)) {
				user.qq = "";
			}
		} catch (Exception e) {
			//加载失败时显示空信息并提示
			user = new UserInfo();
			// The toast is routed through UIUtils.postTaskSafely instead of being shown directly
			// from this method.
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
		//读取用户信息载入框中  
		mEtName.setText(user.name);
		mEtMobile.setText(user.mobile);
		mEtQq.setText(user.qq);
		mEtWeChat.setText(user.wx);
		mEtYunMobile.setText(user.yun);
		mEtAddress.setText(user.address);
	}
	
	@Override
	public void onClick(View v) {
		//数据提交
		if (uploadStatus==false) {
			//开启二次提交阻断
			uploadStatus = true;
			//拼接参数
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();	
			// The user id comes from the static PagerMyFragment.user, not from prefs as in
			// initData.
			para.add(new NetParamsInfo("userid", PagerMyFragment.user.uid));
			// Kept in the field so UploadInfo can copy it into PagerMyFragment.user once the
			// server reports success.
			name = mEtName.getText().toString().trim();
			if (!TextUtils.isEmpty(name)) {
				// Empty fields are left out of the request entirely. Only userid and the two
				// coordinate entries are always sent.
				para.add(new NetParamsInfo("name", name));
			}
			String wechat = mEtWeChat.getText().toString().trim();
			if (!TextUtils.isEmpty(wechat)) {
				para.add(new NetParamsInfo("wx",wechat));
			}
			String qq = mEtQq.getText().toString().trim();
			if (!TextUtils.isEmpty(qq)) {
				para.add(new NetParamsInfo("qq", qq));
			}
			String address = mEtAddress.getText().toString().trim();
			if (!TextUtils.isEmpty(address)) {
				para.add(new NetParamsInfo("address", address));
			}
			String yun = mEtYunMobile.getText().toString().trim();
			if (!TextUtils.isEmpty(yun)) {
				para.add(new NetParamsInfo("y_account",yun));
			}
			// These values are read from PagerMoreFragment's static fields at the moment of the
			// tap.
			para.add(new NetParamsInfo("address_x", PagerMoreFragment.weidu));
			para.add(new NetParamsInfo("address_y", PagerMoreFragment.jindu));
			//提交数据
			uploadInfo(para);
		}
	}
	
	/**
	 * 上传用户信息
	 */
	private void uploadInfo(List<NetParamsInfo> para){
		//开启等待窗口
		startLoadingDialog(mActivity); 
		//上传数据
		new UploadInfo().execute(para);
	}
	
	/**
	 * 开启加载状态等待dialog
	 * @param context
	 */
	public void startLoadingDialog(Context context) {

		dialog = new LoadingDialog(context);
		dialog.show();
		// Touches outside the dialog cannot close it, so it stays up until onProgressUpdate
		// dismisses it.
		dialog.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * 更新个人信息
	 *
	 */
	class UploadInfo extends AsyncTask<List<NetParamsInfo>, String, String>{
		@Override
		protected String doInBackground(List<NetParamsInfo>... params) {
			try {
				//数据交互 
				String result = BaseProtocol.loadNetData("http://api.backend.example/index.php/App/User/userSubIndex", params[0]);
				//解析Json数据
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				// This is read before the status check, so a reply without userSubIndex ends in
				// the catch branch and reports "网络异常".
				JSONObject userSubIndex = json.getJSONObject("userSubIndex");
				//判断状态
				if ("1".equals(status)) {
					//数据加载成功
					PagerMyFragment.user.name = name;
					publishProgress("1","提交成功");
				}else {
					//数据加载失败
					String msg = userSubIndex.getString("msg");
					publishProgress("0",msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("0","网络异常");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			//关闭二次提交阻断
			uploadStatus = false;
			//移除加载等待dialog
			dialog.dismiss();
			// uploadStatus has just been reset for every outcome, so a failed submit can be
			// retried with another tap.
			Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			//提交成功后关闭页面
			if("1".equals(values[0])){
				finish();
			}
		}
		
	}
}
