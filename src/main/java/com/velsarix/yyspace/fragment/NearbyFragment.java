/*
 * Shows users near the current user in a list, under three tabs that switch highlight colours.
 * initView wires the tabs and calls initUserData, which starts an AsyncTask with the stored uid
 * and binds an adapter to the still-empty list. The task downloads the user list and each avatar
 * in the background. Then, on the UI thread, it appends the users to that same list and refreshes
 * the adapter.
 */
package com.velsarix.yyspace.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.UserInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyFragment extends BaseFragment
{
	@ViewInject(R.id.tv_goods_manage_tab1)
	private TextView mTvTab1;

	@ViewInject(R.id.tv_goods_manage_tab2)
	private TextView mTvTab2;
	
	@ViewInject(R.id.tv_goods_manage_tab3)
	private TextView mTvTab3;
	
	@ViewInject(R.id.indicator_tab1)
	private View mTab1;

	@ViewInject(R.id.indicator_tab2)
	private View mTab2;
	
	@ViewInject(R.id.indicator_tab3)
	private View mTab3;

	@ViewInject(R.id.lv_listview)
	private ListView mListView;

	private NearbyAdapter mAdapter;
	/**
	 * Shared by the adapter and the task; only onProgressUpdate adds to it, and it does so on the
	 * UI thread.
	 */
	private List<UserInfo> data;

	@Override
	public View initView()
	{
		View view = View.inflate(mActivity, R.layout.fragment_nearby, null);
		ViewUtils.inject(this, view);

		// 委托当前Fragment的点击处理各个模块的点击
		mTvTab1.setOnClickListener(this);
		mTvTab2.setOnClickListener(this);
		mTvTab3.setOnClickListener(this);

		initUserData();
		
		return view;
	}

	/**
	 * Starting the task before creating the adapter works because onProgressUpdate is posted to
	 * the UI thread, which is still inside this method, so mAdapter is set before it can run. An
	 * absent uid preference sends an empty userid.
	 */
	private void initUserData()
	{ 
		data = new ArrayList<UserInfo>();
		
		String uid = PrefUtils.getString("uid", "", mActivity);
		new LoadNearbyAsync().execute(uid);

		mAdapter = new NearbyAdapter(mListView, data);
		mListView.setAdapter(mAdapter);
	}
	
	class LoadNearbyAsync extends AsyncTask<String, String, String>
	{
		/**
		 * Filled on the background thread and read only after publishProgress hands control to the
		 * UI thread.
		 */
		private List<UserInfo> users = new ArrayList<UserInfo>();

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("userid",params[0]));
				
				String response = BaseProtocol.loadNetData("http://api.example/index.php/App/User/nearUser", para);
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				
				if("1".equals(status))
				{
					JSONObject nearUser = json.getJSONObject("nearUser");
					JSONArray jsonArray = nearUser.getJSONArray("result");
					
					// Each entry must have userid, name and toupic. A missing key throws, and the
					// catch then shows the network-error toast and drops every user parsed so far.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						UserInfo user = new UserInfo();
						String uid = jsonObject.getString("userid");
						String name = jsonObject.getString("name");
						String imgUrl = jsonObject.getString("toupic");
						// Fetches the avatar here, off the UI thread, so getView only sets a ready
						// Bitmap; an empty URL leaves img null.
						if(!TextUtils.isEmpty(imgUrl))
						{
							LogUtils.e("imgUrl  " + imgUrl);
							user.img = BitmapUtils.getBitmap(imgUrl);
						}
						
						user.uid = uid;
						user.name = name;
						// Every user gets the same fixed distance text; no distance is read from
						// the response.
						user.distances = "50公里以内";
						
						users.add(user);
					}
					
					publishProgress("1","登陆成功");
					return null;
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				publishProgress("0","网络异常");
			}
			
			// Reached when status is not "1" or after an exception. A non-1 status publishes
			// nothing, so the list stays empty and no toast appears.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			if("1".equals(values[0]))
			{
				data.addAll(users);
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(mActivity, values[1], Toast.LENGTH_SHORT).show();
			}
		}
	}

	class NearbyAdapter extends RootBaseAdapter<UserInfo>
	{

		public NearbyAdapter(AbsListView absListView, List<UserInfo> data)
		{
			super(absListView, data);
		}

		/**
		 * Recycles rows through ViewHolder: findViewById runs only when a row is first inflated,
		 * and later rows reuse the views stored in the tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.listview_follow_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_follow_name);
				holder.address = (TextView) convertView.findViewById(R.id.tv_follow_address);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_follow_img);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			UserInfo user = mData.get(position);
			holder.name.setText("用户："+user.name);
			holder.address.setText("距离："+user.distances);
			if(user.img != null)
			{
				holder.img.setImageBitmap(user.img);
			}
			
			return convertView;
		}
		
		class ViewHolder
		{
			public TextView name;
			public TextView address;
			public ImageView img;
		}
	}
	
	/**
	 * Tab 1 also refreshes the list; tabs 2 and 3 only recolour, since data holds a single list
	 * for all tabs.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_goods_manage_tab1:
			setIndicatorColor(0);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_goods_manage_tab2:
			setIndicatorColor(1);
			break;
		case R.id.tv_goods_manage_tab3:
			setIndicatorColor(2);
			break;

		}
	}

	/**
	 * Highlights the chosen tab with red text and a red indicator, and resets the other two to
	 * black text and a gray indicator; an index outside 0 to 2 changes nothing.
	 */
	public void setIndicatorColor(int index)
	{
		int red = UIUtils.getColor(R.color.app_text_red);
		int gray = UIUtils.getColor(R.color.gray);
		int black = UIUtils.getColor(R.color.app_text_black);

		switch (index)
		{
		case 0:
			mTvTab1.setTextColor(red);
			mTab1.setBackgroundColor(red);

			mTvTab2.setTextColor(black);
			mTab2.setBackgroundColor(gray);

			mTvTab3.setTextColor(black);
			mTab3.setBackgroundColor(gray);
			break;
		case 1:
			mTvTab2.setTextColor(red);
			mTab2.setBackgroundColor(red);

			mTvTab1.setTextColor(black);
			mTab1.setBackgroundColor(gray);

			mTvTab3.setTextColor(black);
			mTab3.setBackgroundColor(gray);
			break;
		case 2:
			mTvTab3.setTextColor(red);
			mTab3.setBackgroundColor(red);

			mTvTab2.setTextColor(black);
			mTab2.setBackgroundColor(gray);

			mTvTab1.setTextColor(black);
			mTab1.setBackgroundColor(gray);
			break;
		}
	}
}
