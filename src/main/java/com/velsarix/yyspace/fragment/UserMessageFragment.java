/*
 * Shows a message list in a ListView: initView inflates and injects the list, initData builds the
 * rows on BaseFragment's background thread and refreshView sets the adapter on the main thread.
 */
package com.velsarix.yyspace.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.UserInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class UserMessageFragment extends BaseFragment {

	@ViewInject(R.id.lv_listview)
	private ListView mListView;
	/**
	 * Filled on the background thread and read only in refreshView, which runs after initData
	 * returns.
	 */
	List<UserInfo> data;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.app_listview, null);
		ViewUtils.inject(this, view);
		return view;
	}
	
	@Override
	public void initData() {
		data = new ArrayList<UserInfo>();
		UserInfo user = new UserInfo();
		user.name ="135****6546";
		user.address = "123米";
		// The same UserInfo object is added four times, so the list shows four rows sharing one
		// item.
		data.add(user);
		data.add(user);
		data.add(user);
		data.add(user);
	}
	
	@Override
	public void refreshView() {
		mListView.setAdapter(new MessageListAdapter(data));
	}
	
	class MessageListAdapter extends RootBaseAdapter<UserInfo>{

		public MessageListAdapter(List<UserInfo> data) {
			super(data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated; a recycled convertView is returned as it is.
			if(convertView == null){
				ViewHolder holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.listview_message_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_news_title);
				
			}
			return convertView;
		}
		
		class ViewHolder{
			public TextView name;
			public Button btn;
			public TextView follow;
		}
		
	}
}
