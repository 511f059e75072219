/*
 * Base class for the app's activities. Each instance joins a static list so exit() can finish them
 * all at once. onCreate calls initView on the main thread, then runs initData on a new thread and
 * posts refreshUi back to the main thread. As a result, refreshUi runs only after initData
 * returns.
 */
package com.velsarix.yyspace.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;

/**
 *
 *功能：activity基类
 *
 */
public abstract class BaseActivity extends FragmentActivity implements OnClickListener {

	
	/**
	 * Shared by all instances; entries are added in onCreate and removed in onDestroy.
	 */
	private static List<FragmentActivity> mActivities = new LinkedList<>();
	private Activity mCurActivity;//当前活动的activity
	/**
	 * Time of the last back press that showed the exit hint, used for the two-second double-press
	 * exit.
	 */
	private long mPreTime;
	
	public Activity getCurActivity(){
		return mCurActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		synchronized (mActivities) {
			mActivities.add(this);
		}
	
		// Runs before the loader thread starts, so views and fields set here exist when initData
		// runs.
		initView();		

		//子线程加载数据
		new Thread() {
			public void run() {
				initData();
				
				//主线程刷新ui
				UIUtils.postTaskSafely(new RefreshUiTask());
			};
		}.start();
	}
	@Override
	protected void onDestroy() {
		mActivities.remove(this);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// Updated on every resume; it is not cleared on pause.
		mCurActivity = this;
		super.onResume();
	}
	/**
	 * 实现效果:初始化布局
	 */
	public abstract void initView();
	/**
	 *
	 *实现效果: 初始化网络数据
	 */
	public void initData(){
		
	}
	/**
	 *
	 *实现效果:初始化主线程刷新ui
	 */
	class RefreshUiTask implements Runnable{
		@Override
		public void run() {
			refreshUi();
		}
	}
	/**
	 *
	 *实现效果:主线程刷新ui
	 */
	public void refreshUi(){
		
	}
	@Override
	public void onClick(View v) {
		
	}
	/**
	 * 退出应用程序
	 */
	public static void exit() {
		for (FragmentActivity activity : mActivities) {
			activity.finish();
		}
	}
	/**
	 * 如果是主页面,按物理按键提示退出应用程序
	 */
	@Override
	public void onBackPressed() {
		// On MainActivity with mPreTime 0, the first press is more than 2000 ms later, so the hint
		// shows; a second press within 2000 ms finishes. Other activities finish at once.
		if(this instanceof MainActivity && System.currentTimeMillis() - mPreTime >2000){
			Toast.makeText(getApplicationContext(), "再按一次,退出"+UIUtils.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
			mPreTime = System.currentTimeMillis();
		}else{
			finish();
		}
	}
}
