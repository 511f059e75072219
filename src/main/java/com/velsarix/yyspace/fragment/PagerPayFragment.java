/*
 * Shows the task page, with three tabs whose content is swapped into one frame. initData loads the
 * user's tasks and splits them into the static purc and sale lists. refreshView then selects the
 * first tab, so its child page can read lists that are already filled. Picking a tab recolors the
 * indicators and replaces the child fragment. The static add and delete helpers let other code
 * change the lists in place.
 */
package com.velsarix.yyspace.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.TaskInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagerPayFragment extends BaseFragment {

	@ViewInject(R.id.indicator_tab1)
	private View mTab1;

	@ViewInject(R.id.indicator_tab2)
	private View mTab2;

	@ViewInject(R.id.indicator_tab3)
	private View mTab3;

	@ViewInject(R.id.tv_goods_manage_tab1)
	private TextView mTvTab1;

	@ViewInject(R.id.tv_goods_manage_tab2)
	private TextView mTvTab2;

	@ViewInject(R.id.tv_goods_manage_tab3)
	private TextView mTvTab3;

	@ViewInject(R.id.fl_pay_fragment)
	private FrameLayout mFrameLayout;

	/**
	 * purc holds tasks whose is_buy is 1, and sale holds all others. Both are created anew in
	 * initData, so addData and delData need initData to have run first.
	 */
	public static List<TaskInfo> purc;
	public static List<TaskInfo> sale;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.pager_pay, null);
		ViewUtils.inject(this, view);
		view.findViewById(R.id.tv_btn_new_pay).setOnClickListener(this);
		mTvTab1.setOnClickListener(this);
		mTvTab2.setOnClickListener(this);
		mTvTab3.setOnClickListener(this);
		return view;
	}

	/**
	 * 任务列表加载完成后再显示购买页，子页面的列表才有数据
	 */
	@Override
	public void refreshView() {
		setIndicatorColor(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_goods_manage_tab1:
			setIndicatorColor(0);
			break;
		case R.id.tv_goods_manage_tab2:
			setIndicatorColor(1);
			break;
		case R.id.tv_goods_manage_tab3:
			setIndicatorColor(2);
			break;
		case R.id.tv_btn_new_pay:// 新建任务
			FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.TASK_CREATE);
			break;
		}
	}

	/**
	 * The chosen tab gets red text and a red bar, and the other two get black text and a gray bar.
	 * The child fragment is swapped afterwards. An index outside 0 to 2 changes no colors but
	 * still reaches setFragment.
	 */
	public void setIndicatorColor(int i) {
		int app_text_red = UIUtils.getColor(R.color.app_text_red);
		int gray = UIUtils.getColor(R.color.gray);
		int app_text_black = UIUtils.getColor(R.color.app_text_black);

		switch (i) {
		case 0:
			mTvTab1.setTextColor(app_text_red);
			mTab1.setBackgroundColor(app_text_red);

			mTvTab2.setTextColor(app_text_black);
			mTab2.setBackgroundColor(gray);

			mTvTab3.setTextColor(app_text_black);
			mTab3.setBackgroundColor(gray);
			break;

		case 1:
			mTvTab2.setTextColor(app_text_red);
			mTab2.setBackgroundColor(app_text_red);

			mTvTab1.setTextColor(app_text_black);
			mTab1.setBackgroundColor(gray);

			mTvTab3.setTextColor(app_text_black);
			mTab3.setBackgroundColor(gray);
			break;
		case 2:
			mTvTab3.setTextColor(app_text_red);
			mTab3.setBackgroundColor(app_text_red);

			mTvTab2.setTextColor(app_text_black);
			mTab2.setBackgroundColor(gray);

			mTvTab1.setTextColor(app_text_black);
			mTab1.setBackgroundColor(gray);
			break;
		}
		setFragment(i);
	}

	public void setFragment(int i) {
		// Uses the activity's support FragmentManager; replace drops whatever the frame held
		// before. For example, tab index 1 asks FragmentFactory for PAY_PURCHASE + 1. The commit
		// is applied later, not inside this call.
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment fragment = FragmentFactory.getFragment(i + FragmentFactory.PAY_PURCHASE);
		transaction.replace(R.id.fl_pay_fragment, fragment);
		transaction.commit();
	}

	@Override
	public void initData() {
		// Made empty before the request, so after a failure or a status other than 1 both lists
		// are empty.
		sale = new ArrayList<TaskInfo>();
		purc = new ArrayList<TaskInfo>();
		String uid = PrefUtils.getString("uid", "", mActivity);
		List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
		para.add(new NetParamsInfo("uid", uid));
		String url = "http://app.example/index.php/App/Index/task";
		String response = BaseProtocol.loadNetData(url, para);
		try {
			JSONObject jsonData = new JSONObject(response);
			int status = jsonData.getInt("status");
			if (status == 1) {// 获取成功
				JSONObject task = jsonData.getJSONObject("task");
				JSONArray result = task.getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					TaskInfo taskinfo = new TaskInfo();
					JSONObject json = result.getJSONObject(i);
					taskinfo.name = json.getString("name");
					taskinfo.id = json.getString("task_id");
					taskinfo.account = json.getString("y_account");
					taskinfo.money = json.getString("task_price");
					taskinfo.point = json.getString("task_num");
					taskinfo.time = json.getString("time");
					taskinfo.type = json.getInt("is_buy");
					taskinfo.num = json.getString("num");
					// Bank details are read only for type 2; for other types they stay unset.
					if (taskinfo.type == 2) {
						taskinfo.bankUser = json.getString("task_username");
						taskinfo.bankCard = json.getString("task_bankid");
						taskinfo.bankName = json.getString("task_bankname");
					}
					// Type 1 goes to purc, and type 2 or any other value goes to sale.
					if (taskinfo.type == 1) {
						purc.add(taskinfo);
					} else {
						sale.add(taskinfo);
					}
				}
			}
		} catch (Exception e) {
			UIUtils.postTaskSafely(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * Inserts at index 0, so the newest task is listed first; isPay chooses purc over sale.
	 */
	public static void addData(TaskInfo task, boolean isPay) {
		if (isPay) {
			purc.add(0, task);
		} else {
			sale.add(0, task);
		}
	}

	/**
	 * Removes only the first entry with a matching id; an id that is not found leaves the list
	 * unchanged.
	 */
	public static void delData(String id, boolean isPay) {
		if (isPay) {
			int index = indexOfData(purc, id);
			if (index != -1) {
				purc.remove(index);
			}
		} else {
			int index = indexOfData(sale, id);
			if (index != -1) {
				sale.remove(index);
			}
		}
	}

	/**
	 * Scans in order and returns the first index whose id equals the given one, or -1 when none
	 * does; a null id throws a NullPointerException on the first entry.
	 */
	public static int indexOfData(List<TaskInfo> t, String id) {
		int index = -1;
		for (int i = 0; i < t.size(); i++) {
			if (id.equals(t.get(i).id)) {
				index = i;
				break;
			}
		}
		return index;
	}

}
