/*
 * Submits a personal verification: the name and ID number from two fields and the stored uid go to
 * the rz endpoint with type "person". onClick validates the inputs and starts RzPersonalAsync. Its
 * doInBackground sends the request and passes a status and a message through publishProgress, so
 * onProgressUpdate can show a toast on the UI thread and close the screen only on status "1".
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
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VerifyPersonalFragment extends BaseFragment {

	

	@ViewInject(R.id.et_re_name)
	private EditText mEtName;
	
	@ViewInject(R.id.et_re_code)
	private EditText mEtCode;

	@Override
	public View initView() {

		View view = View.inflate(mActivity, R.layout.fragment_rz_geren, null);
		ViewUtils.inject(this,view);

		// The fragment itself is the listener, and onClick does not check the view id, so every
		// click it receives is treated as a submit.
		view.findViewById(R.id.btn_rz_save).setOnClickListener(this);
		
		// The fields are prefilled when the shared user record's mobile field is "person".
		if ("person".equals(UserVerifyFragment.user.mobile)) {
			mEtName.setText(UserVerifyFragment.user.name);
			mEtCode.setText(UserVerifyFragment.user.cardid);
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		final String name = mEtName.getText().toString().trim();
		
		final String code = mEtCode.getText().toString().trim();
		
		if(TextUtils.isEmpty(name)){
			Toast.makeText(mActivity, "名字不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(code)){
			Toast.makeText(mActivity, "身份证不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		String uid = PrefUtils.getString("uid", "", mActivity);
		
		// Arguments are positional: params[0] is uid, params[1] the name and params[2] the ID
		// number, as read in doInBackground.
		new RzPersonalAsync().execute(uid,name,code);
	}
	
	/**
	 * 获取网络数据异步任务
	 */
	class RzPersonalAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("uid", params[0]));
				para.add(new NetParamsInfo("name", params[1]));
				para.add(new NetParamsInfo("cardid",params[2]));
				para.add(new NetParamsInfo("type", "person"));
				
				String url = "http://verify.example/index.php/App/User/rz";
				// The reply text is parsed as JSON just below; a reply that is not JSON throws and
				// falls into the catch.
				String result = BaseProtocol.loadNetData(url,para);
				
				JSONObject jsonSrc = new JSONObject(result);
				
				String status = jsonSrc.getString("status");
				
				if("1".equals(status)){
					publishProgress(status,"认证成功");
				}else{
					// Any status other than "1" shows the same "网络异常" text as a thrown exception,
					// so the server's reason is never displayed.
					publishProgress(status,"网络异常");
				}
							
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions, including parse failures, are reported as status "0", so the screen
				// stays open.
				publishProgress("0","网络异常");
			}

			// The return value is unused; all UI work happens in onProgressUpdate.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			//更新UI
			if("1".equals(values[0])){
				finish();
			}
		}

	}
	
}
