/*
 * Checks a points value typed by the user and, if it is a number of at least 200, sends it to a
 * server calculation on a background AsyncTask. The four figures in the JSON reply are passed
 * through publishProgress so that onProgressUpdate can format them into the result text on the UI
 * thread and show the result layout. Errors appear as toasts.
 */
package com.velsarix.yyspace.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayCalcFragment extends BaseFragment{

	@ViewInject(R.id.et_calc)
	private EditText mEtCalc;
	@ViewInject(R.id.tv_calc_result)
	private TextView mTvResult;
	@ViewInject(R.id.ll_calc_result)
	private LinearLayout mLlResult;
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_pay_calc, null);
		ViewUtils.inject(this, view);
		view.findViewById(R.id.btn_calc).setOnClickListener(this);
		return view;
	}
	
	
	@Override
	public void onClick(View v) {
		String num = mEtCalc.getText().toString().trim();
		if(TextUtils.isEmpty(num)){
			Toast.makeText(mActivity, "输入的积分不能为空", Toast.LENGTH_SHORT).show();
		}else{
			// A string of up to 18 digits always fits in a long, so parseLong cannot overflow. Any
			// other input, such as "12a" or a 19-digit string, becomes 0 and then fails the 200
			// check.
			long point = num.matches("\\d{1,18}") ? Long.parseLong(num) : 0;
			if(point < 200){
				Toast.makeText(mActivity, "计算的积分需要大于200", Toast.LENGTH_SHORT).show();
			}else{
				// The parsed number is sent, not the raw text, so an input of "0250" goes out as
				// "250".
				new CalcAsync().execute(point+"");
			}
		}
	}
	
	class CalcAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("num", params[0]));
				String url = "http://server.example/index.php/App/User/reckon";
				String json = BaseProtocol.loadNetData(url, para);
				JSONObject jobject = new JSONObject(json);
				String status = jobject.getString("status");
				// If the status is anything other than "1", nothing is published and the screen
				// stays unchanged.
				if("1".equals(status)){
					JSONObject object = jobject.getJSONObject("reckon");
					String a = object.getString("a");
					String b = object.getString("b");
					String c = object.getString("c");
					String d = object.getString("d");
					publishProgress(status,a,b,c,d);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Only two values are published on this path, and onProgressUpdate uses values[1]
				// as the toast text.
				publishProgress("0", "网络异常");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if("1".equals(values[0])){
				// values[1] to values[4] are a, b, c and d in order: the points the master lends,
				// the fee deducted, what the apprentice settles back, and the apprentice's
				// resulting points.
				mTvResult.setText("计算结果:\n1."+"师傅应该借给徒弟 "+values[1]+" 分，系统自动扣除手续费 "+values[2]+"分\n2.徒弟应结算给师傅"+values[3]+"分\n3.结算后徒弟积分为 "+values[4]+" 分");
				mLlResult.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
}
