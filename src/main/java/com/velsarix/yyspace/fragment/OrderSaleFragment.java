/*
 * Shows the seller's view of the order timeline held in OrderManageFragment.order and, at state 2,
 * offers to pay by opening PointPayActivity. Unlike the buyer's view, buyer comes from the order's
 * shop_name and seller from the current user's name. initView sets up the button and fills data
 * through initListData. refreshView then binds that list to the ListView through
 * ProcessListAdapter, which picks each row's icon from its ProcessInfo state.
 */
package com.velsarix.yyspace.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.PointPayActivity;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.ProcessInfo;
import com.velsarix.yyspace.utils.LogUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class OrderSaleFragment extends BaseFragment {

	@ViewInject(R.id.lv_order_process)
	private ListView mListView;
	@ViewInject(R.id.btn_order_process)
	private Button mBtn;
	
	private List<ProcessInfo> data;
	
	private String seller = "xxx";
	private String buyer = "xxx";

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_order_process, null);
		ViewUtils.inject(this, view);
		buyer = OrderManageFragment.order.shop_name;
		seller = PagerMyFragment.user.name;
		// The button stays visible for states up to 3 and for state 8; every other state above 3
		// hides it.
		if(OrderManageFragment.order.state > 3 && OrderManageFragment.order.state != 8){
			mBtn.setVisibility(View.GONE);
		}
		mBtn.setOnClickListener(this);
		// Only state 2 relabels the button. Other visible states keep the layout's label, and
		// their click only calls finish().
		if(OrderManageFragment.order.state == 2){
			mBtn.setText("立即支付");
		}
		initListData();
		return view;
	}
	
	
	@Override
	public void onClick(View v) {
		// The whole order object is passed under the extra name "key", and finish() is called
		// right after the payment screen is started.
		if(OrderManageFragment.order.state == 2){
			Intent intent = new Intent(mActivity, PointPayActivity.class);
			intent.putExtra("key", OrderManageFragment.order);
			startActivity(intent);
			finish();
		}else {
			finish();
		}
		
	}
	
	/**
	 * Builds the same steps as the buyer's view: two fixed rows, then each case inserts at index 2
	 * and falls through to the earlier states. For state 2 the list becomes ordered, awaiting
	 * payment, process7, process3, process2. State 0 or any value above 4, including 8, shows only
	 * the two fixed rows.
	 */
	private void initListData() {
		LogUtils.e("state   "+OrderManageFragment.order.state);
		data = new ArrayList<ProcessInfo>();
		
		ProcessInfo process = new ProcessInfo();
		process.text = "【卖家】"+seller+"卖出"+OrderManageFragment.order.point+"积分 已下单";
		data.add(process);
		
		ProcessInfo process1 = new ProcessInfo();
		process1.text = "等待【买家】"+buyer+"付款"+OrderManageFragment.order.money+"元……";
		data.add(process1);
		
		// cases fall through on purpose: each later state also lists the earlier steps
		switch (OrderManageFragment.order.state) {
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
	public void refreshView() {
		// Expects data to have been filled by initListData during initView.
		mListView.setAdapter(new ProcessListAdapter(data));
	}
	
	class ProcessListAdapter extends RootBaseAdapter<ProcessInfo> {

		public ProcessListAdapter(List<ProcessInfo> data) {
			super(data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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
			// The icon follows the row's state field, with 0, 1 and 2 each picking a matching
			// drawable. Any other value sets no image, so a recycled row keeps its previous icon.
			switch (mData.get(position).state) {
			case 0:
				holder.state.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_process_0));
				break;
			case 1:
				holder.state.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_process_1));
				break;
			case 2:
				holder.state.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_process_2));
				break;
			}
			// Prefixing an empty string makes a null text show as the word null.
			holder.text.setText(""+mData.get(position).text);
			return convertView;
		}
		class ViewHolder {
			public TextView text;
			public ImageView state;
		}
	}
	
}
