/*
 * Shows three main pages in a pager switched from a bottom radio group. initView inflates the
 * layout, injects the annotated views, gives the pager an adapter that takes each page from
 * FragmentFactory by position, then wires the tab listener and checks the first tab.
 */
package com.velsarix.yyspace.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.RadioGroup;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.view.YYViewPager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 主界面：交易、发现、我的三个页面，由底部单选按钮切换
 */
public class MainActivity extends BaseActivity {

	@ViewInject(R.id.vp_main_viewpager)
	private YYViewPager mViewPager;

	@ViewInject(R.id.main_rg_group)
	private RadioGroup mRgGroup;

	@Override
	public void initView() {
		setContentView(R.layout.activity_main);
		// Fills the two annotated fields, which are null until this runs, so it must come before
		// any use of them.
		ViewUtils.inject(this);
		// 三个页面都保留：交易页的子页面放在本页的容器里，页面销毁重建后会丢失
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(new MainAdapter(getSupportFragmentManager()));
		mRgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.main_tab_1:
					// false jumps to the page without the swipe animation.
					mViewPager.setCurrentItem(FragmentFactory.MAIN_PAY, false);
					break;
				case R.id.main_tab_2:
					mViewPager.setCurrentItem(FragmentFactory.MAIN_NEARBY, false);
					break;
				case R.id.main_tab_3:
					mViewPager.setCurrentItem(FragmentFactory.MAIN_MY, false);
					break;
				}
			}
		});
		// Runs after the listener is set so the check reaches it and selects the first page.
		mRgGroup.check(R.id.main_tab_1);
	}

	class MainAdapter extends FragmentPagerAdapter {

		public MainAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentFactory.getFragment(position);
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
