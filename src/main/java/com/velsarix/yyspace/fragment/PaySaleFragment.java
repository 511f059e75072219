/*
 * Shows sell-side tasks in a pull-to-refresh list that starts from the static
 * PagerPayFragment.sale list. Pulling the list starts a plain thread that fetches all tasks for
 * the stored uid. That thread rebuilds both the purchase and the sale static lists, then posts a
 * new adapter to the list view on the UI thread. Because PayPuRcFragment runs the same rebuild, a
 * refresh from either fragment replaces the lists that both fragments read. Tapping a row passes
 * that row's TaskInfo to TaskDetailsActivity.
 */
package com.velsarix.yyspace.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.TaskDetailsActivity;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.TaskInfo;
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

public class PaySaleFragment extends BaseFragment {

	@ViewInject(R.id.lv_listview)
	private RefreshListView mListView;
	private PaySaleAdapter mAdapter;
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.app_listview, null);
		ViewUtils.inject(this, view);
		initAdapter();
		return view;
	}
	
	private void initAdapter() {
		mAdapter = new PaySaleAdapter(mListView,PagerPayFragment.sale);
		mListView.setRefreshEnable(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new SaleRefreshListener());
	}
	
	/**
	 * 在界面可见的时候，刷新数据
	 */
	@Override
	public void onStart() {
		// Rebinds the rows from the existing adapter on each start, without a network request.
		mAdapter.notifyDataSetChanged();
		super.onStart();
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Both static lists are replaced before the request, so other readers see empty
				// lists until parsing fills them.
				PagerPayFragment.purc = new ArrayList<TaskInfo>();
				PagerPayFragment.sale = new ArrayList<TaskInfo>();
				// If no uid has been stored, the request sends an empty uid.
				String uid = PrefUtils.getString("uid", "", mActivity);
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("uid", uid));
				String url = "http://server.example/index.php/App/Index/task";
				String response = BaseProtocol.loadNetData(url, para);
				try {
					JSONObject jsonData = new JSONObject(response);
					int status = jsonData.getInt("status");
					if(status == 1){
						// A missing "task" or "result" key, or a missing field in any entry,
						// throws and goes to the catch. Entries parsed before the bad one stay in
						// the lists.
						JSONArray result = jsonData.getJSONObject("task").getJSONArray("result");
						for(int i=0;i<result.length();i++){
							TaskInfo taskinfo = new TaskInfo();
							JSONObject json = result.getJSONObject(i);
							taskinfo.name = json.getString("name");
							taskinfo.id = json.getString("task_id");
							taskinfo.account = json.getString("y_account");
							taskinfo.money = json.getString("task_price");
							taskinfo.point = json.getString("task_num");
							taskinfo.time = json.getString("time");
							taskinfo.type = json.getInt("is_buy");
							
							// Tasks whose is_buy is 1 go to purc, and all other values go to sale.
							// Only the sale list feeds this fragment.
							if(taskinfo.type == 1){//买单
								PagerPayFragment.purc.add(taskinfo);
							}else{//卖单
								PagerPayFragment.sale.add(taskinfo);
							}
						}
						// This runs only for status 1. A different status leaves the list and the
						// refresh indicator as they were.
						refreshSale();
					}
				} catch (Exception e) {
					// Widgets and toasts must be touched on the UI thread, so both are posted
					// through the list view.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
							Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 刷新卖单界面
	 */
	private void refreshSale() {
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// A fresh adapter is bound to the newly assigned sale list. Unlike the purchase
				// fragment, this always ends the refresh indicator.
				mListView.setAdapter(mAdapter = new PaySaleAdapter(mListView, PagerPayFragment.sale));
				mListView.onRefreshComplete();
			}
		});
		
	}
	
	//------- 刷新和加载 ---------
	class SaleRefreshListener implements RefreshListView.OnRefreshListener{
		public void onRefresh() {
			refreshData();
		}
		
		@Override
		public void onLoadMore() {
			
		}
	}
	
	class PaySaleAdapter extends RootBaseAdapter<TaskInfo>{
		public PaySaleAdapter(AbsListView absListView,List<TaskInfo> taskList) {
			super(absListView,taskList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.listview_task_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_task_user);
				holder.time = (TextView) convertView.findViewById(R.id.tv_task_time);
				holder.point = (TextView) convertView.findViewById(R.id.tv_task_point);
				holder.money = (TextView) convertView.findViewById(R.id.tv_task_money);
				holder.num = (TextView) convertView.findViewById(R.id.tv_task_num);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			TaskInfo taskInfo = mData.get(position);
			// Three zeros are appended to the time text, so "1500" becomes "1500000" before
			// UIUtils.getTime formats it.
			String time = UIUtils.getTime(taskInfo.time+"000", "yyyy-MM-dd HH:mm:ss");
			holder.name.setText(""+taskInfo.name);
			holder.time.setText(""+time);
			holder.point.setText(""+taskInfo.point);
			holder.money.setText(""+taskInfo.money);
			// If num is empty, the num view is left with its previous text.
			if(!TextUtils.isEmpty(taskInfo.num))
				holder.num.setText(""+taskInfo.num);
			return convertView;
		}
		
		class ViewHolder{
			public TextView name;
			public TextView time;
			public TextView point;
			public TextView money;
			public TextView num;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(mActivity,TaskDetailsActivity.class);
			// The row position is reduced by one before indexing, so position 1 selects mData
			// entry 0.
			intent.putExtra("data", mData.get(position-1));
			startActivity(intent);
		}
	}

}
