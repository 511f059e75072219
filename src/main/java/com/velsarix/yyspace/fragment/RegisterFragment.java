/*
 * Handles two independent flows: requesting an SMS verification code and submitting a
 * registration. A code request is blocked by isToUpdate while a 60-second countdown runs.
 * GetObtainAsync and TimerAsync both change the shared count, and a failed request shortens the
 * countdown. A registration is blocked by isRegister, keeps a loading dialog open, and copies the
 * inputs into fields that RegisterThread reads on a worker thread. RegisterThread reports the
 * result to the handler, which closes the dialog and either shows an error or opens MainActivity.
 */
package com.velsarix.yyspace.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
	
	
	@ViewInject(R.id.et_register_user)
	private EditText mEtMobile;
	
	@ViewInject(R.id.et_register_pwd)
	private EditText mEtPwd;
	
	@ViewInject(R.id.et_register_obtain)
	private EditText mEtObtain;
	
	@ViewInject(R.id.tv_register_info)
	private TextView mTvInfo;
	
	@ViewInject(R.id.tv_obtain_captcha)
	private TextView mTvObtain;
	
	
	/**
	 * Set while the countdown runs, so that taps on the code label are ignored until TimerAsync
	 * clears it.
	 */
	private boolean isToUpdate = false;
	/**
	 * Ignores repeat taps while a registration is pending. It is cleared after failed validation
	 * or by the handler.
	 */
	private boolean isRegister = false;
	
	private String mobile;
	private String pwd;
	private String obtain;
	
	private final int COUNTDOWN = 60;
	/**
	 * The number of seconds elapsed. TimerAsync and GetObtainAsync write it from separate
	 * background threads.
	 */
	private int count;
	
	private LoadingDialog dialog; 

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_register, null);
		ViewUtils.inject(this, view);
		view.findViewById(R.id.btn_register).setOnClickListener(this);
		mTvObtain.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_obtain_captcha:
			getObtain();
			break;
		case R.id.btn_register:
			register();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 注册
	 */
	private void register() {
		if(!isRegister){
			// The dialog appears before validation, so every exit path below must dismiss it.
			dialog = new LoadingDialog(mActivity);
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			isRegister = true;
			mobile = mEtMobile.getText().toString().trim();
			pwd = mEtPwd.getText().toString().trim();
			obtain = mEtObtain.getText().toString().trim();
			if(TextUtils.isEmpty(mobile)){
				Toast.makeText(mActivity, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(pwd)){
				Toast.makeText(mActivity, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(obtain)){
				Toast.makeText(mActivity, "验证码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				// Returning here keeps the dialog open until the handler dismisses it when
				// RegisterThread reports back.
				new Thread(new RegisterThread()).start();
				return;
			}
			// 输入不完整时关闭加载框，允许再次注册
			dialog.dismiss();
			isRegister = false;
		}
		
	}

	/**
	 * 获取验证码
	 */
	private void getObtain() {
		if(!isToUpdate){
			String mobile = mEtMobile.getText().toString().trim();
			if(TextUtils.isEmpty(mobile)){
				Toast.makeText(mActivity, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else{
				isToUpdate = true;
				// Resetting the counter to 0 restarts the countdown at the full 60 seconds.
				count = 0;
				new Thread(new Runnable() {
 					@Override
					public void run() {
 						// The timer runs on the thread pool because the default executor runs
 						// AsyncTasks one at a time. Without this, the timer would wait behind
 						// GetObtainAsync.
 						new TimerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).start();
				new GetObtainAsync().execute(mobile);
			}
		}
	}
	
	/**
	 * 定时器
	 *
	 */
	class TimerAsync extends AsyncTask<String,Integer,String>{

		@Override
		protected String doInBackground(String... params) {
			
			while(true){
				// Trace: count 1 publishes 59 after one second, count 59 publishes 1, count 60
				// publishes 0, and count 61 leaves the loop. The label therefore resets after
				// about 59 seconds.
				if(++count>COUNTDOWN) break;
				SystemClock.sleep(1000);
				publishProgress(COUNTDOWN-count);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Both 1 and 0 fall into the reset branch, so the label text and the flag are reset
			// twice at the end.
			if(values[0].intValue()>1){
				mTvObtain.setText(values[0]+" 秒后重试");
			}else{
				mTvObtain.setText("获取验证码");
				isToUpdate = false;
			}
		}
		
	}
	
	
	/**
	 * 请求服务器获取短信验证码
	 *
	 */
	class GetObtainAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			try {
				LogUtils.i("mobile", params[0]);
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("mobile", params[0]));
				String url = "http://server.example/index.php/App/User/mobile";
				String json = BaseProtocol.loadNetData(url, para);
				JSONObject jobject = new JSONObject(json);
				String status = jobject.getString("status");
				// Only the status is published, so for a non-"1" reply the handler below falls
				// back to its default message.
				publishProgress(status);
			} catch (Exception e) {
				e.printStackTrace();
				// 获取失败：倒计时在下一秒结束，可再次获取
				count = COUNTDOWN - 1;
				publishProgress("0", "网络异常");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if("1".equals(values[0])){
				mTvInfo.setText("短信发送成功！稍后请注意查收运营商短信");
			}else{
				// The network-error path supplies its own text in values[1]. A plain server
				// rejection arrives as one value and shows the invalid phone number message.
				mTvInfo.setText(values.length > 1 ? values[1] : "手机号格式不正确,请重试");
			}
		}
	}
	
	/**
	 * 注册线程
	 *
	 */
	class RegisterThread implements Runnable{

		@Override
		public void run() {
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("mobile", mobile));
				para.add(new NetParamsInfo("password", pwd));
				para.add(new NetParamsInfo("security", obtain));
				String url = "http://server.example/index.php/App/User/register";
				String json = BaseProtocol.loadNetData(url, para);
				JSONObject jsonData = new JSONObject(json);
				String status = jsonData.getString("status");
				// The register object is read before the status is checked, so a reply without it
				// goes to the catch and is reported as a failure.
				JSONObject register = jsonData.getJSONObject("register");
				if("1".equals(status)){
					String uid = register.getString("uid");
					// The mobile number, password, uid and a login flag are all saved before the
					// handler switches screens.
					PrefUtils.putString("mobile", mobile, mActivity);
					PrefUtils.putString("password", pwd, mActivity);
					PrefUtils.putString("uid", uid, mActivity);
					PrefUtils.putBoolean("login_state", true, mActivity);
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(0);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * A Handler created without a Looper delivers messages on the thread that constructs this
	 * fragment.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		// Overriding dispatchMessage handles every message directly. Both outcomes dismiss the
		// dialog and clear isRegister before branching.
		public void dispatchMessage(android.os.Message msg) {
			dialog.dismiss();
			isRegister = false;
			if(msg.what == 0){
				Toast.makeText(mActivity, "注册失败，网络故障", Toast.LENGTH_SHORT).show();
			}else {
				// Any what value other than 0 (here only 1) opens MainActivity and finishes the
				// current screen.
				Intent intent = new Intent(mActivity,MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
	};


}
