/*
 * Lets the user request an SMS code for a mobile number, then submit the number, the code and a
 * new password to the server. The code request runs on a plain thread alongside a 60-second
 * countdown thread that reports each second to a Handler. The shared isObtain flag blocks new
 * requests until the Handler sees the countdown reach zero. The submit runs in an AsyncTask that
 * shows a loading dialog and reports the outcome as a toast.
 */
package com.velsarix.yyspace.fragment;

import android.annotation.SuppressLint;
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
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FindPwdFragment extends BaseFragment
{
	@ViewInject(R.id.et_find_mobile)
	private EditText mEtMobile;
	
	@ViewInject(R.id.et_find_obtain)
	private EditText mEtObtain;
	
	@ViewInject(R.id.et_find_pwd)
	private EditText mEtPwd;

	@ViewInject(R.id.tv_find_hint)
	private TextView mTvInfo;
	
	@ViewInject(R.id.tv_find_obtain)
	private TextView mTvObtain;
	
	/**
	 * Written on the UI thread and read by GetObtainThread, which sends the number captured by the
	 * latest getObtain call.
	 */
	private String mobile;
	private boolean isObtain;
	private LoadingDialog loading;
	/**
	 * Shared countdown counter: TimerThread increments it, and GetObtainThread may jump it to
	 * COUNTDOWN - 1 on failure.
	 */
	private int count;

	@Override
	public View initView()
	{
		// Reset on each view build so the code link starts out clickable.
		isObtain = true;
		
		View view = View.inflate(mActivity, R.layout.fragment_findpwd, null);
		ViewUtils.inject(this, view);
		view.findViewById(R.id.btn_find).setOnClickListener(this);
		mTvObtain.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_find_obtain:
			getObtain();
			break;
		case R.id.btn_find:
			findPwd();
			break;
		}
	}
		
	/**
	 * Validates in order and stops at the first failure: mobile at least 10 characters, code
	 * exactly 6, new password at least 6. For example, a 5-character password shows the
	 * empty-password toast.
	 */
	private void findPwd()
	{
		mobile = mEtMobile.getText().toString().trim();
		String obtain = mEtObtain.getText().toString().trim();
		String newPwd = mEtPwd.getText().toString().trim();
		
		if(TextUtils.isEmpty(mobile) || mobile.length() < 10)
		{
			Toast.makeText(mActivity, "账号不能为空或者账号长度过段", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(obtain) || obtain.length() != 6)
		{
			Toast.makeText(mActivity, "验证码不能为空或长度不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(newPwd) || newPwd.length() < 6)
		{
			Toast.makeText(mActivity, "新密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		loading = new LoadingDialog(mActivity);
		loading.show();
		loading.setCanceledOnTouchOutside(true);
		
		// The argument order must match doInBackground's params: 0 mobile, 1 new password, 2 code.
		new FindPwdAsync().execute(mobile,newPwd,obtain);
	}
	
	class FindPwdAsync extends AsyncTask<String, String, String>
	{
		/**
		 * Runs off the UI thread and reports through publishProgress with a status flag and a
		 * message, not through the return value, which is always null.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("mobile",params[0]));
				para.add(new NetParamsInfo("password",params[1]));
				para.add(new NetParamsInfo("security",params[2]));
				
				String response = BaseProtocol.loadNetData("http://api.example/index.php/App/User/findPassword", para);
				
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				
				if("1".equals(status))
				{
					publishProgress("1","密码找回成功，请使用新密码登陆");
				}
				else
				{
					// On a non-1 status the reason is read from findPassword.msg; if that object
					// is absent, getJSONObject throws and the catch shows the network-error text
					// instead.
					JSONObject findPassword = json.getJSONObject("findPassword");
					String msg = findPassword.getString("msg");
					publishProgress("0",msg);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				publishProgress("0","网络异常");
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread: it dismisses the dialog created in findPwd, toasts the message,
		 * and calls finish only when the flag is "1".
		 */
		@Override
		protected void onProgressUpdate(String... values)
		{
			loading.dismiss();
			Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			
			if("1".equals(values[0]))
			{
				finish();
			}
		}
	}
	
	/**
	 * Does nothing while a countdown is running. Otherwise it resets count and clears isObtain
	 * before starting both threads, so TimerThread's first check reads count from 0.
	 */
	private void getObtain()
	{
		if(!isObtain)
		{
			return;
		}
		
		mobile = mEtMobile.getText().toString().trim();
		
		if(TextUtils.isEmpty(mobile) || mobile.length() < 10)
		{
			Toast.makeText(mActivity, "账号不能为空或者账号长度过短", Toast.LENGTH_SHORT).show();
			return;
		}
		
		count = 0;
		isObtain = false;
		
		new Thread(new TimerThread()).start();
		new Thread(new GetObtainThread()).start();
		
	}
	
	class GetObtainThread implements Runnable
	{
		public void run()
		{
			try
			{
				LogUtils.i("mobile", mobile);
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("mobile",mobile));
				
				String response = BaseProtocol.loadNetData("http://api.example/index.php/App/User/fpMobile", para);
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				// Any status other than "1" is shown as a bad-number message; the server's own
				// text is not read.
				if("1".equals(status))
				{
					status = "短信发送成功！稍后请注意查收运营商短信";
				}
				else
				{
					status = "手机号格式不正确,请重试";
				}
				
				final String hint = status;
				
				// post moves the text update onto the UI thread, since this code runs on a worker
				// thread.
				mTvInfo.post(new Runnable()
				{
					@Override
					public void run()
					{
						mTvInfo.setText(hint);
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// 获取失败：提示网络异常，倒计时在下一秒结束，可再次获取
				count = COUNTDOWN - 1;
				mTvInfo.post(new Runnable()
				{
					@Override
					public void run()
					{
						mTvInfo.setText("网络异常");
					}
				});
			}
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, so dispatchMessage updates
	 * views there. msg.what carries the seconds left; 0 or below restores the link text and sets
	 * isObtain.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		public void dispatchMessage(android.os.Message msg)
		{
			if(msg.what > 0)
			{
				mTvObtain.setText(msg.what + " 秒后重试");
			}
			else
			{
				mTvObtain.setText("获取验证码");
				isObtain = true;
			}
		};
	};
	
	class TimerThread implements Runnable
	{
		/**
		 * Post-increment makes the loop run 60 times from count 0: the first pass sends 59 after
		 * one second and the last sends 0. After that, count 60 fails the test and the thread
		 * ends.
		 */
		public void run()
		{
			// 倒计时结束时发送0，让按钮恢复可点
			while(count++ < COUNTDOWN)
			{
				SystemClock.sleep(1000);
				
				handler.sendEmptyMessage(COUNTDOWN - count);
			}
		}
	}

	/**
	 * Countdown length in seconds, and the bound that TimerThread counts up to.
	 */
	private final int COUNTDOWN = 60;
}
