/*
 * Shows the current user's point buy and sell tasks in a pull-to-refresh list. LoadTaskTask runs
 * on a worker thread, fetches the task list for the stored uid, rebuilds the shared data list,
 * then hands off to refreshTasks on the UI thread. The loadTaskState flag tells that step which
 * path to take. A first load builds the adapter and listeners, while a pull refresh swaps in a new
 * adapter and ends the refresh animation. Tapping a row stores the chosen task in the static task
 * field and opens the task detail screen.
 */
package com.velsarix.yyspace.fragment;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.TaskInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.LogUtils;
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
 * 我的申购/出售任务
 */
public class TaskManageFragment extends BaseFragment {

	/**
	 * Static, so it outlives this fragment; set on each row tap just before the TASK_PROCESS
	 * screen is opened.
	 */
	public static TaskInfo task;

	@ViewInject(R.id.lv_listview)
	private RefreshListView mListView;

	/**
	 * One Runnable reused for every load; each run replaces data with a fresh list.
	 */
	private LoadTaskTask loadTask;

	private List<TaskInfo> data;

	private TaskManageAdapter mAdapter;

	/**
	 * True for the first load from initData, false for a pull refresh; read later on the UI thread
	 * by refreshTasks to pick the update path.
	 */
	private boolean loadTaskState;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.app_listview, null);
		ViewUtils.inject(this, view);

		loadTask = new LoadTaskTask();

		return view;
	}

	/**
	 * 初始化adapter
	 */
	private void initAdapter() {
		// Runs only after the first load; the refresh listener is attached here, so
		// pull-to-refresh works only once that load has finished.
		mAdapter = new TaskManageAdapter(mListView, data);
		mListView.setRefreshEnable(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new TaskRefreshListener());

		LogUtils.e("size", "" + data.size());

	}

	@Override
	public void initData() {
		// Set before the thread starts so the flag is in place when the load finishes.
		loadTaskState = true;
		new Thread(loadTask).start();
	}

	public void refreshData() {

		// The outer thread only clears the flag and starts a second thread running the same
		// loadTask.
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadTaskState = false;
				new Thread(loadTask).start();
			}
		}).start();

	}

	/**
	 * 刷新任务列表
	 */
	private void refreshTasks() {

		// Called from the loading thread, so post moves the adapter update onto the list's UI
		// thread.
		mListView.post(new Runnable() {

			@Override
			public void run() {
				if (loadTaskState) {
					initAdapter();
				} else {
					// A new adapter over the freshly built data list replaces the old one, then
					// the refresh header is closed.
					mListView.setAdapter(new TaskManageAdapter(mListView, data));
					mListView.onRefreshComplete();
				}
			}
		});

	}

	/**
	 * 加载的任务
	 * 
	 * 
	 */
	class LoadTaskTask implements Runnable {

		@Override
		public void run() {

			try {
				// The list is created before anything can fail, so data is never null when
				// refreshTasks runs. It may still be empty, or hold only the tasks parsed before
				// an error.
				data = new ArrayList<TaskInfo>();

				String uid = PrefUtils.getString("uid", "", mActivity);

				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("uid", uid));

				String response = BaseProtocol.loadNetData("http://app.example/index.php/App/Index/taskList", para);

				JSONObject json = new JSONObject(response);

				// Any status other than 1 leaves the list empty and shows no toast.
				if (json.getInt("status") == 1) {
					JSONObject taskList = json.getJSONObject("taskList");

					// 获取数据成功
					JSONArray result = taskList.getJSONArray("result");

					for (int i = 0; i < result.length(); i++) {
						JSONObject jsonData = result.getJSONObject(i);
						TaskInfo task = new TaskInfo();

						task.id = jsonData.getString("task_id");
						task.point = jsonData.getString("task_num");
						task.money = jsonData.getString("task_price");
						task.type = jsonData.getInt("is_buy");
						task.state = jsonData.getInt("is_ok");
						task.time = jsonData.getString("time");

						// Bank fields are parsed only for sell tasks (is_buy 2); for buy tasks
						// they keep TaskInfo's defaults.
						if (task.type == 2) {
							// 出售时带有持卡人姓名，卡号，银行名称
							task.bankUser = jsonData.getString("task_username");
							task.bankCard = jsonData.getString("task_bankid");
							task.bankName = jsonData.getString("task_bankname");
						}

						data.add(task);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This runs on the worker thread, so the toast is posted to the UI thread.
				UIUtils.postTaskSafely(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Runs after both success and failure, so the list is always updated and a pull
			// refresh always ends.
			refreshTasks();
		}

	}

	/**
	 * 申购和出售的adapter
	 * 
	 */
	class TaskManageAdapter extends RootBaseAdapter<TaskInfo> {

		public TaskManageAdapter(AbsListView absListView, List<TaskInfo> data) {
			super(absListView, data);
		}

		class ViewHolder {
			public LinearLayout llBG;
			public TextView time;
			public TextView point;
			public TextView money;
			public TextView text1;
			public TextView text2;
			public TextView text3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled: child views are looked up once per new row and kept in the
			// ViewHolder stored as its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.listview_task_manage_item, null);
				holder.llBG = (LinearLayout) convertView.findViewById(R.id.ll_task_manage);
				holder.time = (TextView) convertView.findViewById(R.id.tv_task_manage_time);
				holder.point = (TextView) convertView.findViewById(R.id.tv_task_manage_2);
				holder.money = (TextView) convertView.findViewById(R.id.tv_task_manage_5);

				holder.text1 = (TextView) convertView.findViewById(R.id.tv_task_manage_1);
				holder.text2 = (TextView) convertView.findViewById(R.id.tv_task_manage_4);
				holder.text3 = (TextView) convertView.findViewById(R.id.tv_task_manage_6);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TaskInfo taskInfo = mData.get(position);

			// Appending three zeros scales the stored time by 1000, e.g. 1500000000 becomes
			// 1500000000000, before it is formatted as year-month-day hour:minute.
			String time = UIUtils.getTime(taskInfo.time + "000", "yyyy-MM-dd HH:mm");
			holder.time.setText("" + time);
			holder.point.setText("" + taskInfo.point);
			holder.money.setText("" + taskInfo.money);

			// Type 1 is shown as a purchase; any other value, including 2, is shown as a sale.
			if (taskInfo.type == 1) {
				// 申购
				holder.llBG.setBackgroundResource(R.drawable.ic_task_manage_sale);
				holder.text1.setText("购买");
				holder.text2.setText("价格");
			} else {
				// 出售
				holder.llBG.setBackgroundResource(R.drawable.ic_task_manage_purc);
				holder.text1.setText("出售");
				holder.text2.setText("售价");
			}

			// State 1 marks the task as taken, in red; any other state shows as not taken, in
			// grey.
			if (taskInfo.state == 1) {
				// 已被领取
				holder.text3.setText("已领取");
				holder.text3.setTextColor(Color.parseColor("#FF4242"));
			} else {
				// 未领取
				holder.text3.setText("未领取");
				holder.text3.setTextColor(Color.parseColor("#565656"));
			}

			return convertView;
		}

		/**
		 * The list position runs one ahead of the data index, so a tap at position 1 selects mData
		 * index 0.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//把点击的Task传给任务详情
			task = mData.get(position - 1);
			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.TASK_PROCESS);
		}

	}

	class TaskRefreshListener implements RefreshListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			// A pull refresh reloads the whole list through a new background load.
			refreshData();
		}

		@Override
		public void onLoadMore() {

		}

	}

}
