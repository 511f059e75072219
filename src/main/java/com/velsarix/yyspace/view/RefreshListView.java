/*
 * ListView with a pull-down refresh header: the header sits hidden by a negative top padding, a
 * downward drag at the top of the list reveals it, and releasing past its height enters the
 * refreshing state and calls the listener until onRefreshComplete hides it again. Pulling works
 * only after setRefreshEnable(true).
 */
package com.velsarix.yyspace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarix.yyspace.R;

/**
 *
 *功能：带下拉刷新头的ListView，头部占第0行，条目从1开始计数
 *
 */
public class RefreshListView extends ListView {

	private View mHeader;
	private TextView mHint;
	private int mHeaderHeight;
	private boolean mRefreshEnable;
	private boolean mRefreshing;
	private boolean mPulling;
	/**
	 * -1 means no drag start is recorded; MOVE then takes its own Y as the start.
	 */
	private float mStartY = -1;
	private OnRefreshListener mListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = View.inflate(context, R.layout.listview_refresh_head, null);
		mHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
		// Measuring with unspecified specs gives the header's natural height before layout, used
		// as the amount to hide.
		mHeader.measure(0, 0);
		mHeaderHeight = mHeader.getMeasuredHeight();
		showHeader(false);
		addHeaderView(mHeader);
	}

	public void setRefreshEnable(boolean enable) {
		mRefreshEnable = enable;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 刷新结束，收起刷新头
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		showHeader(false);
	}

	private void showHeader(boolean refreshing) {
		mHeader.setPadding(0, refreshing ? 0 : -mHeaderHeight, 0, 0);
		mHint.setText(refreshing ? "正在刷新..." : "下拉刷新");
		mHeader.findViewById(R.id.xlistview_header_arrow).setVisibility(refreshing ? View.GONE : View.VISIBLE);
		mHeader.findViewById(R.id.xlistview_header_progressbar).setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshEnable && !mRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStartY < 0) {
					mStartY = ev.getY();
				}
				int dy = (int) (ev.getY() - mStartY);
				if (dy > 0 && getFirstVisiblePosition() == 0) {
					// 下拉时露出刷新头
					mHeader.setPadding(0, dy - mHeaderHeight, 0, 0);
					// Top padding is the pull minus the header height: with a 60 px header, a 40
					// px pull gives -20 and the pull hint, and a 90 px pull gives 30 and the
					// release hint.
					mHint.setText(dy > mHeaderHeight ? "松开刷新" : "下拉刷新");
					mPulling = true;
					// Consuming the move skips ListView's own scrolling while the header is
					// pulled.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mStartY >= 0 && ev.getY() - mStartY > mHeaderHeight && getFirstVisiblePosition() == 0) {
					mRefreshing = true;
					showHeader(true);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					showHeader(false);
				}
				mStartY = -1;
				if (mPulling) {
					// 下拉手势不当作条目点击
					mPulling = false;
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}
}
