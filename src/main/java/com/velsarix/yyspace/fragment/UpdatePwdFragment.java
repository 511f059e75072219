/*
 * Lets the user change their password. onClick checks the three inputs and the stored old
 * password, then hands the request to UpdatePwdAsync and shows a loading dialog. The background
 * task posts its outcome through publishProgress. onProgressUpdate then closes the dialog, shows
 * the message and, on success, updates the saved prefs and closes the page.
 */
package com.velsarix.yyspace.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdatePwdFragment extends BaseFragment {

		@ViewInject(R.id.edit_login_oldPwd)
		private EditText mOldPwd;
		
		@ViewInject(R.id.edit_login_newPwd)
		private EditText mNewPwd;
		
		@ViewInject(R.id.edit_login_secPwd)
		private EditText mSecPwd;
		
		/**
		 * Created in onClick right after the task starts, and dismissed in onProgressUpdate.
		 */
		private LoadingDialog dialog;

		
		@Override
		public View initView() {
			View view = View.inflate(mActivity, R.layout.fragment_update_pwd, null);
			ViewUtils.inject(this, view);
			view.findViewById(R.id.btn_update_pwd).setOnClickListener(this);
			return view;
		}
		
		@Override
		public void onClick(View v) {
			//获取输入框内信息
			String oldPwd = mOldPwd.getText().toString().trim();
			String newPwd = mNewPwd.getText().toString().trim();
			String secPwd = mSecPwd.getText().toString().trim();

			if (TextUtils.isEmpty(oldPwd)) {
				Toast.makeText(mActivity, "旧密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} 
			// The length counts the trimmed text, so "abc12" (5 characters) is rejected while
			// "abc123" passes.
			if (TextUtils.isEmpty(newPwd)||newPwd.length() < 6) {
				Toast.makeText(mActivity, "密码不能为空或密码过短", Toast.LENGTH_SHORT).show();
				return;
			} 
			if (TextUtils.isEmpty(secPwd)) {
				Toast.makeText(mActivity, "密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!newPwd.equals(secPwd)) {
				Toast.makeText(mActivity, "两次密码不一样", Toast.LENGTH_SHORT).show();
				return;
			}
			// oldPwd is non-empty by this point, so the empty default returned for a missing
			// stored password can never match it.
			String pwd = PrefUtils.getString("password","",mActivity);
			if (!pwd.equals(oldPwd)) {
				Toast.makeText(mActivity, "旧密码错误", Toast.LENGTH_SHORT).show();
				return;
			}
			//准备参数
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();	
			String uid = PrefUtils.getString("uid","",mActivity);
			para.add(new NetParamsInfo("userid", uid));
			para.add(new NetParamsInfo("oldpassword", oldPwd));
			// The new password must stay at index 2, because doInBackground reads it back with
			// get(2) to report it on success.
			para.add(new NetParamsInfo("password", newPwd ));
			//异步交互，更新密码
			new UpdatePwdAsync().execute(para);
			//生成加载对话框
			dialog = new LoadingDialog(mActivity);
			dialog.show();
		}

		//更新密码
		class UpdatePwdAsync extends AsyncTask<List<NetParamsInfo>, String, String>{

			@Override
			protected String doInBackground(List<NetParamsInfo>... params) {
				try {

					String result = BaseProtocol.loadNetData("http://api.backend.example/index.php/App/User/savePassword",params[0]);
					//解析Json数据
					JSONObject json = new JSONObject(result);
					String status = json.getString("status");
					// This is read before the status check, so a response without this object
					// falls into the catch branch even when status is "1".
					JSONObject savePassword = json.getJSONObject("savePassword");

					if ("1".equals(status)) {
						//数据加载成功
						publishProgress("1","密码修改成功",params[0].get(2).value);
					}else {
						//数据加载失败
						String msg = savePassword.getString("msg");
						// Only two values are sent here; onProgressUpdate reads values[2] only in
						// its success branch.
						publishProgress("0",msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					publishProgress("0", "网络异常");
				}
				// The outcome travels through publishProgress, so the return value carries
				// nothing.
				return null;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				dialog.dismiss();
				Toast.makeText(mActivity,values[1], Toast.LENGTH_SHORT).show();
				if("1".equals(values[0])){
					// login_state is set to false and the password pref is replaced by the new
					// value before the page closes.
					PrefUtils.putBoolean("login_state", false, mActivity);
					PrefUtils.putString("password", values[2], mActivity);
					//更新完成直接登出
					finish();
				}
			}
			
		}
}
