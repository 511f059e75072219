/*
 * Shows one task received in the launching intent and lets the user claim it. Tapping the pay
 * button builds an order name from the task's money and points, asks for confirmation, then runs
 * OrderAsync in the background while a loading dialog is shown. OrderAsync posts the stored uid
 * and the task fields to the submit-order endpoint and reports its outcome through
 * publishProgress. The progress handler closes the dialog, shows the server message, removes the
 * task from PagerPayFragment's buy or sell list on status "1", and closes the activity.
 */
package com.velsarix.yyspace.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.constants.Constants;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.TaskInfo;
import com.velsarix.yyspace.fragment.PagerPayFragment;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 任务详情
 */
public class TaskDetailsActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_task_user_mobile)
	private TextView mTvUserMobile;
	
	@ViewInject(R.id.tv_task_point)
	private TextView mTvPoint;
	
	@ViewInject(R.id.tv_task_money)
	private TextView mTvMoney;
	
	@ViewInject(R.id.tv_task_yun_mobile)
	private TextView mTvYunMobile;
	
	private TaskInfo task; //任务数据
	private LoadingDialog loading; //加载数据对话框
	@Override
	public void initView() {
		setContentView(R.layout.fragment_task_details);
		ViewUtils.inject(this);
		// Precondition: the activity must be started with extras holding a TaskInfo under "data",
		// or this line throws.
		task = (TaskInfo)getIntent().getExtras().getSerializable("data");
		
		
		findViewById(R.id.btn_task_pay).setOnClickListener(this);
		findViewById(R.id.fragment_back).setOnClickListener(this);
		// Only type 2 relabels the fields for selling; every other type keeps the layout's own
		// labels.
		if(task.type==2){ //1:买家匀加速,卖家匀加速:2
			((TextView)findViewById(R.id.tv_task_type_count)).setText("卖家匀加速账号");
			((TextView)findViewById(R.id.tv_task_type_name)).setText("卖家名称");
			((TextView)findViewById(R.id.tv_task_type_point)).setText("卖出积分");
			((TextView)findViewById(R.id.tv_task_type_money)).setText("卖出价格");
		}
		
		mTvUserMobile.setText(task.name);
		mTvPoint.setText(task.point);
		mTvMoney.setText(task.money);
		mTvYunMobile.setText(task.account);	
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fragment_back:
			finish();
			break;
		case R.id.btn_task_pay:
			submitOrder();
			break;
		}
	}
	/**
	 * 提交订单
	 */
	private void submitOrder() {
		String name;
		// Type 1 gives, for money "10" and point "100", "10元购买100积分"; any other type gives
		// "100积分卖10元".
		if (task.type == 1) {
			name = task.money + "元购买" + task.point+ "积分";

		} else {
			name = task.point + "积分卖" + task.money + "元";

		}
		alertMsg(name);
	}

	private void alertMsg(final String name) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("是否领取?").setMessage("你确定要领取这个订单吗？");
		alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name becomes params[0], which is sent as order_name.
				new OrderAsync().execute(name);
				dialog.dismiss();
				// The field is set after execute(), but onProgressUpdate is delivered on the main
				// thread only after this click handler returns, so loading is set by then.
				loading = new LoadingDialog(TaskDetailsActivity.this);
				loading.show(); //显示加载数据对话框
			}
		});
		// A null listener just dismisses the dialog without submitting.
		alert.setNegativeButton("取消", null);
		alert.create().show();
	}
	/**
	 *
	 *实现效果:提交领取订单
	 */
	class OrderAsync extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();

			String uid = PrefUtils.getString("uid", "", TaskDetailsActivity.this);
			para.add(new NetParamsInfo("uid", uid));
			para.add(new NetParamsInfo("task_id", task.id));
			para.add(new NetParamsInfo("task_price", task.money));
			para.add(new NetParamsInfo("task_num", task.point));
			para.add(new NetParamsInfo("task_name", task.name));
			para.add(new NetParamsInfo("y_count", task.account));
			// Appending "" sends the numeric type as a string.
			para.add(new NetParamsInfo("is_buy", task.type+""));
			para.add(new NetParamsInfo("order_name", params[0]));
			
			//卖出订单时附带收款信息
			if (task.type == 2) {
				LogUtils.e("进来了");
				para.add(new NetParamsInfo("task_username", "123"));
				para.add(new NetParamsInfo("task_bankid", "123"));
				para.add(new NetParamsInfo("task_bankname", "123"));
			}
			// Blocking network call, kept off the main thread by doInBackground.
			String response = BaseProtocol.loadNetData(Constants.SUBMIT_ORDER, para);
			try {
				JSONObject jsonData = new JSONObject(response);
				String status = jsonData.getString("status");
				// Status "0" is a failure whose text comes from addOrder.msg; any other status
				// gets the fixed success text.
				if("0".equals(status)){
					String msg = jsonData.getJSONObject("addOrder").getString("msg");
					publishProgress(status,msg);
				}else{
					publishProgress(status,"领取成功");					
				}

			} catch (Exception e) {
				// A parse failure, including a missing addOrder object, is reported as status "0"
				// with a network-error message.
				publishProgress("0", "网络异常");
			}
			// The result is unused; all UI work goes through publishProgress.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			loading.cancel();
			Toast.makeText(TaskDetailsActivity.this, values[1], Toast.LENGTH_SHORT).show();
			// Only status "1" removes the task; true selects the buy list and false the sell list.
			if("1".equals(values[0])){
				//删除购买或卖出的fragment里的数据
				if(task.type==1){
					PagerPayFragment.delData(task.id,true);
				}else{
					PagerPayFragment.delData(task.id,false);					
				}
			}
			// The screen closes whatever the outcome.
			finish();
		}
	}
}
