/*
 * Base list adapter over a caller-owned List: count, item and id come straight from it, and
 * subclasses supply getView and may override the no-op onItemClick.
 */
package com.velsarix.yyspace.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import java.util.List;

/**
 *
 *功能：列表适配器基类，构造时传入列表则同时监听列表的条目点击
 *
 */
public abstract class RootBaseAdapter<T> extends BaseAdapter implements OnItemClickListener {

	protected List<T> mData;

	public RootBaseAdapter(AbsListView absListView, List<T> data) {
		this(data);
		absListView.setOnItemClickListener(this);
	}

	public RootBaseAdapter(List<T> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException if the list passed in was null.
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}
