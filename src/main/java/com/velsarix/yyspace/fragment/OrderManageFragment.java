/*
 * Loads the signed-in user's orders from the server in a background task, turns each JSON entry
 * into an OrderInfo, and shows them in a pull-to-refresh list whose status labels depend on the
 * order's type. Tapping a row stores the chosen order and its position in static fields and opens
 * a payment, purchase-detail or sale-detail screen, and those screens read and may change that
 * shared order. Pulling to refresh reruns the same task. Returning to this screen redraws the
 * list, so changes made to the shared order show up.
 */
package com.velsarix.yyspace.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.OrderInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.velsarix.yyspace.view.RefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单管理
 *
 */
public class OrderManageFragment extends BaseFragment {

	// 用于页面跳转传递对象
	public static List<OrderInfo> data;
	/**
	 * index holds the position in data of the last tapped order, and order holds that order
	 * itself; both are static so the screen opened by a tap can read them without arguments.
	 */
	public static int index = 0;
	public static OrderInfo order;

	@ViewInject(R.id.lv_listview)
	private RefreshListView mListView;
	private OrderListAdapter mAdapter;



	/**
	 * refreshState stays false until the user pulls to refresh, and tells the result handler
	 * whether to set up pull-to-refresh or end a running refresh. fragmentState turns true after
	 * the first successful load, when mAdapter exists, so onResume never touches a null adapter.
	 */
	private boolean refreshState;
	private boolean fragmentState;


	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.app_listview, null);
		ViewUtils.inject(this, view);
		refreshState = false;
		fragmentState = false;
		// A blank order fills the static field so it is not null before any row is tapped.
		order = new OrderInfo();
		return view;
	}

	@Override
	public void initData() {
		
		// 启动异步获取数据
		new LoadOrderAsync().execute();
	}

	/**
	 * 显示订单的状态
	 * @param state
	 * @param tvState
	 * @param tvNext
	 */
	public void showOrderState(int state, TextView tvState, TextView tvNext){
		// Used by the adapter for rows whose type is not 1. A state outside 0–4 and 8 matches no
		// case, and both TextViews keep whatever text they already held.
		switch(state){
		// 待支付
		case 0:
			tvState.setText("待支付");
			tvNext.setText("立即支付");
			break;
		// 已支付,等待审核
		case 1:
			tvState.setText("已支付");
			tvNext.setText("等待后台审核");
			break;
		// 已确认支付,积分没有转
		case 2:
			tvState.setText("已确认支付");
			tvNext.setText("等待积分转账");
			break;
		// 积分转账已转,等待确认收货
		case 3:
			tvState.setText("积分已转账");
			tvNext.setText("确认收货");
			break;
		// 已收货
		case 4:
			tvState.setText("已收货");
			tvNext.setText("交易成功");
			break;
			// 审核失败
		case 8:
			tvState.setText("审核失败");
			tvNext.setText("后台审核不通过");
			break;
		}
	} 
	
	/**
	 * 显示买家的状态
	 * @param state
	 * @param tvState
	 * @param tvNext
	 */
	public void showShopOrderState(int state, TextView tvState, TextView tvNext){
		// Used for rows whose type is 1, with the same state codes and different wording; state 8
		// shows the same two labels as state 0.
		switch(state){
		// 待支付
		case 0:
			tvState.setText("待支付");
			tvNext.setText("等待买家支付");
			break;
		// 已支付,等待审核
		case 1:
			tvState.setText("买家已支付");
			tvNext.setText("等待系统审核");
			break;
		// 已确认支付,积分没有转
		case 2:
			tvState.setText("等待支付积分");
			tvNext.setText("立即转账积分");
			break;
		// 积分转账已转,等待确认收货
		case 3:
			tvState.setText("积分已转账");
			tvNext.setText("等待买家确认积分");
			break;
		// 已收货
		case 4:
			tvState.setText("买家已确认");
			tvNext.setText("交易完成");
			break;
			// 审核失败
		case 8:
			tvState.setText("待支付");
			tvNext.setText("等待买家支付");
			break;
		}
	} 

	/**
	 * 异步请求订单
	 *
	 */
	class LoadOrderAsync extends AsyncTask<String, String, String>{
		
		@Override
		protected String doInBackground(String... params) {
			try {

				String uid = PrefUtils.getString("uid", "", mActivity);
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("uid", uid));

				String response = BaseProtocol.loadNetData("http://orders.example/index.php/App/Index/orderList", para);
				JSONObject jsonData = new JSONObject(response);
				int status = jsonData.getInt("status");
				// orderList is read before status is checked, so a response without it falls into
				// the catch and shows the generic system-error toast, even when status is 1.
				JSONObject orderList = jsonData.getJSONObject("orderList");
				if(1 == status){

					data = new ArrayList<OrderInfo>();
					JSONArray result = orderList.getJSONArray("result");

					// The bank card and bank name appear once on orderList, not on each entry, so
					// they are copied into every order and the payment screen can read them from
					// the single selected order.
					String bankCard = orderList.getString("bankid");
					String bankName = orderList.getString("bankname");

					for(int i = 0 ; i < result.length() ; i++){
						OrderInfo orderInfo = new OrderInfo();
						JSONObject json = result.getJSONObject(i);
						orderInfo.id = json.getString("order_id");
						orderInfo.sn = json.getString("order_sn");
						orderInfo.shop_name = json.getString("task_name");
						orderInfo.money = json.getString("task_price");
						orderInfo.point = json.getString("task_num");
						orderInfo.time = json.getString("time");
						orderInfo.count = json.getString("y_count");

						// 1 --- 是买方
						orderInfo.type = json.getInt("is_buy");

						orderInfo.state = json.getInt("status");
						orderInfo.bankCard = bankCard;
						orderInfo.bankName = bankName;

						// 商户统一字段
						orderInfo.shopName = orderInfo.shop_name;
						orderInfo.shopCount = orderInfo.count;

						data.add(orderInfo);
					}

					// Results go back through publishProgress, not the return value: "1" means
					// success, otherwise "0" is followed by the message to toast.
					publishProgress("1");
				}else{

					String msg = orderList.getString("msg");
					publishProgress("0", msg);
				}
			} catch (Exception e) {

				publishProgress("0", "系统异常");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {

			if("1".equals(values[0])){

				// Runs on the UI thread; each successful load builds a fresh adapter over the
				// newly created data list.
				mAdapter = new OrderListAdapter(mListView, data);
				mListView.setAdapter(mAdapter);
				fragmentState = true;

				// The first successful load installs the refresh listener; later loads only stop
				// the refresh spinner.
				if(!refreshState){
					mListView.setRefreshEnable(true);
					mListView.setOnRefreshListener(new RefreshListener());
				}else{
					mListView.onRefreshComplete();
				}
			}else{

				mListView.onRefreshComplete();
				Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 订单管理的适配器
	 *
	 */
	class OrderListAdapter extends RootBaseAdapter<OrderInfo>{

		public OrderListAdapter(ListView listView, List<OrderInfo> datas) {
			super(listView, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){

				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.listview_order_item, null);
				holder.state = (TextView) convertView.findViewById(R.id.tv_order_state);
				holder.time = (TextView) convertView.findViewById(R.id.tv_order_time);
				holder.type = (TextView) convertView.findViewById(R.id.tv_order_type);
				holder.point = (TextView) convertView.findViewById(R.id.tv_order_point);
				holder.money = (TextView) convertView.findViewById(R.id.tv_order_money);
				holder.name = (TextView)convertView.findViewById(R.id.tv_order_user);
				holder.next = (TextView) convertView.findViewById(R.id.tv_order_next);

				convertView.setTag(holder);
			}else{

				holder = (ViewHolder) convertView.getTag();
			}

			OrderInfo orderInfo = mData.get(position);
			// Appending "000" multiplies the stored time string by 1000 before formatting, e.g.
			// "1500000000" becomes "1500000000000".
			String time = UIUtils.getTime(orderInfo.time + "000", "yyyy-MM-dd HH:mm:ss");
			if(orderInfo.type == 1){
				holder.type.setText("购买积分");
				showShopOrderState(orderInfo.state, holder.state, holder.next);
			}else{

				showOrderState(orderInfo.state, holder.state, holder.next);
				holder.type.setText("卖出积分");
			}
			holder.time.setText(time);
			holder.point.setText(orderInfo.point);
			holder.money.setText(orderInfo.money);
			holder.name.setText(orderInfo.shop_name);
			return convertView;
		}

		/**
		 * ListView的点击事件
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The click position is one ahead of the data index, so tapping position 1 selects
			// mData element 0.
			index = position - 1;
			order = mData.get(index);
			// Type 2 orders in state 0 or 8 open the payment screen, and type 2 orders in any
			// other state open the purchase detail. Every other type opens the sale detail.
			if(order.type == 2){

				if(order.state == 0 || order.state == 8){

					// 订单支付
					FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.ORDER_PAY);
				}else{

					// 订单详情
					FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.ORDER_PURC);
				}
			}else{

				// 接单详情
				FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.ORDER_SALE);
			}
		}

		class ViewHolder{

			public TextView state;
			public TextView time;
			public TextView type;
			public TextView point;
			public TextView money;
			public TextView name;
			public TextView next;
		}
	}

	/**
	 * ListView的更新
	 *
	 */
	class RefreshListener implements RefreshListView.OnRefreshListener{

		@Override
		public void onRefresh() {

			// Marks the next load as a refresh, so its result handler ends the refresh instead of
			// adding another listener.
			refreshState = true;
			new LoadOrderAsync().execute();
		}

		@Override
		public void onLoadMore() {
		}
	}

	/**
	 * 返回页面时刷新列表
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Redraws the rows from the adapter's existing list, so a change another screen made to
		// the shared order, such as the payment screen setting state 1, appears without reloading.
		if(fragmentState){
			mAdapter.notifyDataSetChanged();
		}
	}
}
