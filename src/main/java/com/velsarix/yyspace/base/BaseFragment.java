/*
 * Base for fragments that build their view in initView, then load data in initData on a new
 * background thread and show it in refreshView on the main thread, which only runs after initData
 * returns.
 */
package com.velsarix.yyspace.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.velsarix.yyspace.utils.UIUtils;

/**
 *
 *功能：fragment基类
 *
 */
public abstract class BaseFragment extends Fragment implements OnClickListener {

	public Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, so mActivity is usable in initView and later, and null before.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initView();

		//子线程加载数据
		new Thread() {
			public void run() {
				initData();

				//主线程刷新ui
				UIUtils.postTaskSafely(new Runnable() {
					@Override
					public void run() {
						refreshView();
					}
				});
			};
		}.start();
		return view;
	}

	/**
	 * 实现效果:初始化布局
	 */
	public abstract View initView();

	/**
	 * 实现效果: 子线程初始化网络数据
	 */
	public void initData() {

	}

	/**
	 * 实现效果:主线程刷新ui
	 */
	public void refreshView() {

	}

	/**
	 * 关闭所在的activity
	 */
	public void finish() {
		mActivity.finish();
	}

	@Override
	public void onClick(View v) {

	}
}
