/*
 * Shows the buyer's timeline for the order held in OrderManageFragment.order and, when that
 * order's state is 3, lets the user confirm receipt. initView reads the shop name and the current
 * user's name from static fields on OrderManageFragment and PagerMyFragment, sets up the button
 * and fills data through initListData. refreshView then binds that list to the ListView through
 * ProcessListAdapter. At state 3 a click opens a confirmation dialog whose positive button runs
 * OkOrderAsync, which posts the order id and reports the reply as a toast before calling finish();
 * at any other state the button only calls finish().
 */
package com.velsarix.yyspace.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.ProcessInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderPuRcFragment extends BaseFragment {

	@ViewInject(R.id.lv_order_process)
	private ListView mListView;
	@ViewInject(R.id.btn_order_process)
	private Button mBtn;
	
	/**
	 * Timeline rows, built by initListData during initView and handed to the adapter in
	 * refreshView, so refreshView expects initView to have run.
	 */
	private List<ProcessInfo> data;
	
	/**
	 * Placeholder names, overwritten in initView from the order's shop_name and the user's name.
	 */
	private String seller = "xxx";
	private String buyer = "xxx";

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_order_process, null);
		ViewUtils.inject(this, view);
		// Both static sources must already be set when initView runs, because they are
		// dereferenced without a null check.
		seller = OrderManageFragment.order.shop_name;
		buyer = PagerMyFragment.user.name;
		// States above 3 hide the button and state 3 relabels it. Lower states keep the layout's
		// label, and their click only calls finish().
		if(OrderManageFragment.order.state > 3){
			mBtn.setVisibility(View.GONE);
		}
		if(OrderManageFragment.order.state == 3){
			mBtn.setText("确认收货");
		}
		mBtn.setOnClickListener(this);
		initListData();
		return view;
	}
	
	/**
	 * Starts with two fixed rows, then every case inserts at index 2, so rows from a later case
	 * end up after those from the earlier cases it falls into. For state 3, case 3 gives [ordered,
	 * awaiting payment, process4]. Case 2 inserts process2 and then process3 at index 2, and case
	 * 1 inserts process7, so the final order is ordered, awaiting payment, process7, process3,
	 * process2, process4. State 0 or any value above 4 matches no case and leaves only the two
	 * fixed rows.
	 */
	private void initListData() {
		data = new ArrayList<ProcessInfo>();
		
		ProcessInfo process = new ProcessInfo();
		process.text = "【买家】"+buyer+"购买"+OrderManageFragment.order.point+"积分 已下单";
		data.add(process);
		
		ProcessInfo process1 = new ProcessInfo();
		process1.text = "等待【买家】"+buyer+"付款"+OrderManageFragment.order.money+"元……";
		data.add(process1);
		
		// cases fall through on purpose: each later state also lists the earlier steps
		switch (OrderManageFragment.order.state) {
		// Inserting process5 first and process6 second, both at index 2, leaves process6 ahead of
		// process5 in the final list.
		case 4:
			ProcessInfo process5 = new ProcessInfo();
			process5.text = "交易完成";
			data.add(2, process5);
			ProcessInfo process6 = new ProcessInfo();
			process6.text = "【买家】"+buyer+"已确认积分到账";
			data.add(2, process6);
		case 3:
			ProcessInfo process4 = new ProcessInfo();
			process4.text = "【卖家】"+seller+"已支付积分，等待【买家】"+buyer+"确认收货……";
			data.add(2, process4);
		case 2:
			ProcessInfo process2 = new ProcessInfo();
			process2.text = "等待【卖家】"+seller+"支付积分……";
			data.add(2, process2);
			
			ProcessInfo process3 = new ProcessInfo();
			process3.text = "后台已确认 【买家】"+buyer+" 付款";
			data.add(2, process3);
		case 1:
			ProcessInfo process7 = new ProcessInfo();
			process7.text = "【买家】"+buyer+"已付款，后台审核中……";
			data.add(2, process7);
			break;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if(OrderManageFragment.order.state == 3){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("确认收货?").setMessage("你确定要确定收货吗？");
			// The request runs only from the positive button. The negative button has no listener
			// and just closes the dialog.
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new OkOrderAsync().execute();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}else {
			finish();
		}
	}
	@Override
	public void refreshView() {
		// A new adapter is built on each refresh, wrapping the same data list.
		mListView.setAdapter(new ProcessListAdapter(data));
	}
	
	class ProcessListAdapter extends RootBaseAdapter<ProcessInfo> {

		public ProcessListAdapter(List<ProcessInfo> data) {
			super(data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when there is no recycled view. The holder stored as the tag
			// lets recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity,
						R.layout.listview_order_process_item, null);
				holder.state = (ImageView) convertView.findViewById(R.id.iv_proecss_state);
				holder.text = (TextView) convertView.findViewById(R.id.tv_proecss_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every row gets the same icon, whatever its step.
			holder.state.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_process_1));
			holder.text.setText(""+mData.get(position).text);
			return convertView;
		}
		class ViewHolder {
			public TextView text;
			public ImageView state;
		}
	}
	
	
	/**
	 * Sends the confirm request off the UI thread and passes the server's status to
	 * onProgressUpdate, which runs on the UI thread.
	 */
	class OkOrderAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
			para.add(new NetParamsInfo("order_id",OrderManageFragment.order.id));
			String url = "http://server.example/index.php/App/Index/okSub";
			String json = BaseProtocol.loadNetData(url, para );
			try {
				// Any exception while reading the reply, including a missing status key, is
				// reported as status "0". getString also accepts a numeric status and turns it
				// into text.
				JSONObject object = new JSONObject(json);
				String status = object.getString("status");
				publishProgress(status);
			} catch (Exception e) {
				publishProgress("0");
			}
			// The return value is unused; the outcome travels only through publishProgress.
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
            // Only the text "1" counts as success. Either way the user sees a toast and finish()
            // is called.
            if("1".equals(values[0])){
            	Toast.makeText(mActivity, "确认收货成功", Toast.LENGTH_SHORT).show();
            	finish();
            }else {
            	Toast.makeText(mActivity, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
            	finish();
            }
		}
	}
	
}
