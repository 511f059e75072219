/*
 * Shows one task, read from the static TaskManageFragment.task, and decides what the "next" button
 * does. initData fills the public static order and sets taskState: for a claimed task it fetches
 * the details from the server, otherwise it uses 0. refreshView maps taskState to the hint text
 * and button text, and onClick maps taskState and the task type to the next page or action.
 * Cancelling a task and confirming receipt both go through a confirmation dialog and then a
 * background request. That request reports its result in a toast and closes the page.
 */
package com.velsarix.yyspace.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.activity.PointPayActivity;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.OrderInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务处理界面
 */
public class TaskProcessFragment extends BaseFragment {

	@ViewInject(R.id.tv_task_pro_title)	// 标题
	private TextView mTvTitle;
	@ViewInject(R.id.iv_task_pro_type)	// 类型图标
	private ImageView mIvType;
	@ViewInject(R.id.tv_task_pro_type)	// 类型
	private TextView mTvType;
	@ViewInject(R.id.tv_task_pro_state)	// 状态
	private TextView mTvState;
	@ViewInject(R.id.btn_task_pro_cancel)// 取消订单
	private Button mBtnCancel;
	@ViewInject(R.id.tv_task_pro_pay)	// 支付类型
	private TextView mTvPayType;
	@ViewInject(R.id.tv_task_pro_point)	// 积分
	private TextView mTvPoint;
	@ViewInject(R.id.tv_task_pro_money)	// 花费人民币
	private TextView mTvMoney;
	@ViewInject(R.id.tv_task_pro_time)	// 提交时间
	private TextView mTvTime;
	@ViewInject(R.id.btn_task_pro_next)	// 下一步
	private Button mBtnNext;
	@ViewInject(R.id.tv_task_pro_next)	// 下一步提示
	private TextView mTvNext;
	
	/**
	 * Holds the server order status for a claimed task, 0 for an unclaimed task, and -1 when the
	 * details could not be parsed. The values 0 to 4 and 8 select the text in refreshView and the
	 * action in onClick.
	 */
	private int taskState;
	/**
	 * Static so that TaskPayRmbFragment, opened from here, can read the bank and order fields.
	 * initData replaces it with a new instance on every call.
	 */
	public static OrderInfo order;
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_task_process, null);
		ViewUtils.inject(this, view);
		
		initUIData();
		
		return view;
	}

	private void initUIData() {
		
		// Type 1 is the buy-points task and gets its own labels. For other types only the icon
		// changes, and the labels keep their layout text.
		if(TaskManageFragment.task.type == 1){
			mTvTitle.setText("求购积分");
			mTvType.setText("购买积分");
			mTvPayType.setText("匀加速积分");
			mIvType.setImageDrawable(UIUtils.getResource().getDrawable(R.drawable.ic_pay_sale));
		}else{
			mIvType.setImageDrawable(UIUtils.getResource().getDrawable(R.drawable.ic_pay_puru));
		}
		
		if(TaskManageFragment.task.state == 1){	//已领取的任务不显示取消按钮
			mBtnCancel.setVisibility(View.GONE);
			mTvState.setText("已领取");	
		}else{
			// The cancel button gets its listener only in this branch, so onClick's cancel case is
			// reachable only for unclaimed tasks.
			mBtnCancel.setOnClickListener(this);
		}
		
		mTvPoint.setText(TaskManageFragment.task.point);
		mTvMoney.setText(TaskManageFragment.task.money);
		// Appending "000" turns a seconds timestamp into milliseconds before formatting; for
		// example, "1700000000" becomes "1700000000000".
		mTvTime.setText(UIUtils.getTime(TaskManageFragment.task.time + "000",
										"yyyy-MM-dd HH:mm"));
		
		mBtnNext.setOnClickListener(this);
	}
	
	@Override
	public void initData() {
		// Created fresh on every call, so an unclaimed task, or a reply whose status is not "1",
		// leaves every order field at its default.
		order = new OrderInfo();
		
		if(TaskManageFragment.task.state == 1){
			JSONObject json ;
			JSONObject jsonData;
			JSONObject taskInfo;
			
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("task_id", TaskManageFragment.task.id));
				String response = BaseProtocol.loadNetData("http://app.server.example/index.php/App/Index/taskInfo",
															para);
				jsonData = new JSONObject(response);
				String status = jsonData.getString("status");
				// When status is not "1", the order stays empty and taskState keeps its previous
				// value.
				if("1".equals(status)){
					taskInfo = jsonData.getJSONObject("taskInfo");
					
					// Most order fields come from the first element of taskInfo.result. The bank
					// card number and bank name sit directly on taskInfo.
					json = taskInfo.getJSONArray("result").getJSONObject(0);
					order.id = json.getString("order_id");	//订单id
					order.sn = json.getString("order_sn");	//订单编号
					order.shop_name = json.getString("task_name");	//名称
					order.money = json.getString("task_price");	// 金额
					order.point = json.getString("task_num");	//积分
					order.count = json.getString("y_count");	// 次数
					order.type = json.getInt("is_buy");			//类型
					order.state = json.getInt("status");		//状态
					taskState = order.state;
					
					order.bankCard = taskInfo.getString("bankid");//银行卡号
					order.bankName = taskInfo.getString("bankname");//银行卡名字
					order.shopName = json.getString("name");	// 店铺名
					order.shopCount = json.getString("shop");	//店铺号
					
					LogUtils.i("order "+order.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				taskState = -1;	//详情未取全，不进入支付
			}
			
		}else{
			taskState = 0;
		}
	}

	/**
	 * Type 2 and all other types use separate tables. The button text changes only for the states
	 * where onClick acts: state 2 for type 2, and states 0, 3 and 8 for the buy flow.
	 */
	@Override
	public void refreshView() {
		if(TaskManageFragment.task.type == 2){
			switch (taskState) {			
			case 0:
				mTvNext.setText("等待买家付款");
				break;
			case 1:
				mTvNext.setText("等待系统审核");
				break;
			case 2:
				mTvNext.setText("等待卖家支付积分");
				mBtnNext.setText("立即支付");
				break;
			case 3:
				mTvNext.setText("等待买家确认收货");
				break;
			case 4:
				mTvNext.setText("交易完成");
				break;
			case 8:
				mTvNext.setText("等待买家付款");
				break;

			default:
				break;
			}
			// This check runs after the switch so that an unclaimed task always shows the
			// pending-claim hint. Without it, the state 0 set by initData would show the
			// waiting-for-payment text instead.
			if(TaskManageFragment.task.state == 0)
				mTvNext.setText("订单待领取");
			
		}else{
			
			switch (taskState) {
			case 0:
				mTvNext.setText("等待买家付款");
				mBtnNext.setText("立即支付");
				break;
			case 1:
				mTvNext.setText("等待系统审核");
				break;
			case 2:
				mTvNext.setText("等待卖家支付积分");
				break;
			case 3:
				mTvNext.setText("等待买家确认收货");
				mBtnNext.setText("确认收货");
				break;
			case 4:
				mTvNext.setText("交易完成");
				break;
			case 8:
				mTvNext.setText("审核不通过");
				mBtnNext.setText("重新支付");
				break;

			default:
				break;
			}
			// Same override as in the type 2 branch, for the same reason.
			if(TaskManageFragment.task.state == 0)
				mTvNext.setText("订单待领取");
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_task_pro_cancel://取消订单
			alertMsg(0);
			
			break;
		case R.id.btn_task_pro_next://下一步
			// For example, type 1 with state 3 opens the confirm-receipt dialog, while type 1 with
			// state 0 or 8 opens the RMB payment page. Any combination not listed only closes this
			// page.
			if(taskState == 2 && TaskManageFragment.task.type == 2){
				//跳转购买支付界面
				Intent intent = new Intent(mActivity, PointPayActivity.class);
				// PointPayActivity receives the order as an intent extra, whereas
				// TaskPayRmbFragment reads the static field instead.
				intent.putExtra("key", order);
				startActivity(intent);
				
				finish();
			}else if(taskState == 0 && TaskManageFragment.task.type == 1){
				//跳转到购买积分的界面
				FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.TASK_PAY_RMB);
				finish();
			}else if(taskState == 3 && TaskManageFragment.task.type == 1){
				//弹窗口 确认收货
				alertMsg(1);
			}else if(taskState == 8 && TaskManageFragment.task.type == 1){
				//跳转到购买积分的界面
				FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.TASK_PAY_RMB);
				finish();
			}else{
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Index 0 means cancel order, and any other value means confirm receipt. The same word fills
	 * the title, the message and the choice of background task.
	 */
	private void alertMsg(final int index){
		String str;
		if(index == 0)
			str = "取消订单";
		else
			str = "确认收货";
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(str+"?").
				setMessage("您确定要"+str+"吗？");
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(index == 0)
					new CancelTaskAsync().execute();
				else
					new OkTaskAsync().execute();
				
				dialog.dismiss();
			
			}
		});
		// A null listener means the negative button only closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * Runs the request off the UI thread and passes its status through publishProgress, so the
	 * toast is shown on the UI thread. Any exception is reported as "0", which shows the generic
	 * failure toast. The page closes in both cases.
	 */
	class CancelTaskAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("task_id", TaskManageFragment.task.id));
				String response = BaseProtocol.loadNetData("http://app.server.example/index.php/App/Index/cancelTask",
															para);
				String status = new JSONObject(response).getString("status");
				publishProgress(status);
				
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("0");
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			if("1".equals(values[0])){
				Toast.makeText(mActivity, "订单取消成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mActivity, "系统故障，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
	/**
	 * Follows the same pattern as CancelTaskAsync, but sends order_id from the static order. That
	 * id is filled only when initData loaded the details, which is also the only case where state
	 * 3 can lead here.
	 */
	class OkTaskAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			try {
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("order_id", order.id));
				String response = BaseProtocol.loadNetData("http://app.server.example/index.php/App/Index/okSub",
															para);
				String status = new JSONObject(response).getString("status");
				publishProgress(status);
				
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("0");
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			if("1".equals(values[0])){
				Toast.makeText(mActivity, "确认收货成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mActivity, "系统故障，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	
	}
}
