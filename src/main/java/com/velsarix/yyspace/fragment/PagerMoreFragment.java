/*
 * Shows a grid of icons loaded from the server and tracks the device location through the Baidu
 * location SDK. initData fetches the icon list and the image for each entry into data, and
 * refreshView hands that list to a GridView adapter whose item clicks either show a toast or open
 * WebActivity. The location listener is registered in onStart and removed in onStop. Each location
 * it accepts is stored in the static jindu, weidu and address fields and in preferences, and
 * locations outside the 505 case are also sent to the server by submitAddress. A tap on the nearby
 * row opens the nearby fragment through FragmentCenter.
 */
package com.velsarix.yyspace.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.activity.WebActivity;
import com.velsarix.yyspace.base.BaseApplication;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.base.RootBaseAdapter;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.SortsInfo;
import com.velsarix.yyspace.domain.TaskInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.service.LocationService;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerMoreFragment extends BaseFragment {

	private List<SortsInfo> data;
	@ViewInject(R.id.gv_gridview)
	private GridView mGridView;

	/**
	 * These are public static, so they outlive this fragment and can be read from other classes.
	 * They hold text rather than numbers, and initView resets the two coordinates to empty
	 * strings.
	 */
	public static String jindu; // 经度
	public static String weidu; // 纬度
	public static String address; // 定位地址
	/**
	 * Set in onStart and cleared in onStop, so it is non-null only between those callbacks.
	 */
	private LocationService locationService;

	/**
	 * 定位SDK监听函数
	 */
	private BDLocationListener mListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location or type 167 changes nothing: the fields and saved preferences keep
			// their current values.
			if (location == null || location.getLocType() == 167) {
				return;
			}
			// If nothing was saved, both coordinates default to "0". The values are written back
			// unchanged, the address is blanked and submitAddress is skipped.
			if (location.getLocType() == 505) {
				// 定位失败时沿用上次保存的坐标
				weidu = PrefUtils.getString("weidu", "0", mActivity);
				jindu = PrefUtils.getString("jindu", "0", mActivity);
				address = "";
				PrefUtils.putString("jindu", jindu, mActivity);
				PrefUtils.putString("weidu", weidu, mActivity);
				LogUtils.e("定位失败！  x: " + jindu + " y: " + weidu + " Address: "
						+ address);
			} else {
				// Coordinates are kept as strings through concatenation, so a latitude of 31.2
				// becomes "31.2" in both the static field and preferences.
				weidu = location.getLatitude() + "";
				jindu = location.getLongitude() + "";
				address = location.getAddrStr();
				PrefUtils.putString("jindu", jindu, mActivity);
				PrefUtils.putString("weidu", weidu, mActivity);
				LogUtils.e("定位成功！  x: " + jindu + " y: " + weidu + " Address: "
						+ address);
				// Called after the fields are set, because the submit thread reads weidu and jindu
				// directly.
				submitAddress();
			}
		}
	};
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.pager_find, null);
		ViewUtils.inject(this, view);

		view.findViewById(R.id.ll_nearby).setOnClickListener(this);
		// The coordinates stay empty until the listener delivers its next location.
		jindu = "";
		weidu = "";
		return view;
	}

	@Override
	public void onClick(View v) {
		// The grid has its own item handler, so this only serves the nearby row registered in
		// initView.
		FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.FRAGMENT_NEARBY);
	}
	
	@Override
	public void initData() {
		data = new ArrayList<SortsInfo>();
		// The reply is expected to hold an array at icon.result, each item with image_url,
		// icon_name and other.
		String json = BaseProtocol.loadNetData("http://server.example/index.php/App/User/icon", null);
		
		try {
			JSONObject object = new JSONObject(json);
			JSONObject icon = object.getJSONObject("icon");
			JSONArray result = icon.getJSONArray("result");
			
			for (int i = 0; i < result.length(); i++) {
				JSONObject item = result.getJSONObject(i);
				SortsInfo sorts = new SortsInfo();
				// icon_name becomes the item's id and other becomes its text. onItemClick later
				// treats an empty text as not yet available.
				String url = item.getString("image_url");
				String id = item.getString("icon_name");
				String text = item.getString("other");
				sorts.bitmap = BitmapUtils.getBitmap(url);
				sorts.text = text;
				sorts.id = id;
				data.add(sorts);
			}
		} catch (Exception e) {
			// The toast goes through UIUtils.postTaskSafely instead of being shown directly.
			UIUtils.postTaskSafely(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}
	
	@Override
	public void refreshView() {
		// Binds whatever initData collected, which may be an empty list after a failure.
		mGridView.setAdapter(new NearbyAdapter(mGridView, data));
	}
	
	
	
	@Override
	public void onStop() {
		// Unregisters the listener and stops the service, then drops the reference; onStart
		// fetches it again.
		if (mListener != null) {
			locationService.unregisterListener(mListener); // 注销掉监听
			locationService.stop(); // 停止定位服务
			locationService = null;
		}
		super.onStop();
	}
	
	@Override
	public void onStart() {
		LogUtils.e("onStart");
		// 获取locationservice实例
		locationService = BaseApplication.getLocationService();
		// 注册监听
		locationService.registerListener(mListener);
		// Options are reset to the service's defaults before each start.
		locationService.setLocationOption(locationService.getDefaultLocationClientOption());
		locationService.start();
		super.onStart();
	}

	class NearbyAdapter extends RootBaseAdapter<SortsInfo> {

		public NearbyAdapter(AbsListView absListView, List<SortsInfo> data) {
			super(absListView, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.imageview_item,
						null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.iv_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the bitmap is shown; the item's text is used for clicks, not for display.
			holder.image.setImageBitmap(mData.get(position).bitmap);
			return convertView;
		}
		class ViewHolder {
			public ImageView image;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			SortsInfo sortsInfo = mData.get(position);
			// TextUtils.isEmpty treats null and "" alike, so items without an other value get the
			// coming-soon toast.
			if (TextUtils.isEmpty(mData.get(position).text)) {
				Toast.makeText(mActivity, "敬请期待", Toast.LENGTH_SHORT).show();
			}else {
				
				Intent intent = new Intent(mActivity, WebActivity.class);
				TaskInfo task = new TaskInfo();
				// The task's name receives the item's id (icon_name) and the task's id receives
				// the item's text (other), and the task is passed to WebActivity under the extra
				// "key".
				task.name = sortsInfo.id;
				task.id = sortsInfo.text;
				intent.putExtra("key", task);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts a new thread on each call and posts the user id from preferences ("0" if none), with
	 * weidu as address_x and jindu as address_y. A status of 1 is only logged, a JSONException
	 * only prints its stack trace, and nothing is shown to the user.
	 */
	private void submitAddress() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtils.e("提交位置");
				String userid = PrefUtils.getString("uid", "0", mActivity);
				List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
				para.add(new NetParamsInfo("userid", userid));
				para.add(new NetParamsInfo("address_x", weidu));
				para.add(new NetParamsInfo("address_y", jindu));
				String url = "http://server.example/index.php/App/Index/x_y_save";
				String json = BaseProtocol.loadNetData(url, para);
				try {
					JSONObject object = new JSONObject(json);
					int status = object.getInt("status");
					if (status == 1) {
						LogUtils.i("位置提交成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	

}
