/*
 * Loads the user's verification record and shows a tab group whose buttons swap child pages into
 * fl_rz_fragment. initData fills the shared static user. refreshView then registers the tab
 * listener and checks the tab that matches the recorded type, which in turn loads the first child
 * page.
 */
package com.velsarix.yyspace.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.domain.UserInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.PrefUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserVerifyFragment extends BaseFragment {
	
	@ViewInject(R.id.gr_verify)
	private RadioGroup mRgGroup;
	
	@ViewInject(R.id.rb_rz_tab1)
	private RadioButton mRbTab1;
	
	@ViewInject(R.id.rb_rz_tab2)
	private RadioButton mRbTab2;

	/**
	 * Static and recreated empty on each initView, so initData must run after initView; a failed
	 * load leaves its fields empty.
	 */
	public static UserInfo user;
	
	@Override
	public View initView() {
		//加载页面布局
		View view = View.inflate(mActivity, R.layout.fragment_user_verify, null);
		//注入属性
		ViewUtils.inject(this, view);
		//载入缓存模块
		user = new UserInfo();
		return view;
	}
	
	public void setFragment(int index){
		//代码实现子页面切换 transaction:事务
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		//子页面常量组的index从6开始，所以此处需要做偏移处理
		Fragment fragment = FragmentFactory.getFragment(index + FragmentFactory.RZ_GEREN);
		//替换当前的fragment为页面中 @+id/fl_rz_fragment 专用于加载子页面的控件
		transaction.replace(R.id.fl_rz_fragment, fragment);
		//提交事务
		transaction.commit();
	}
	
	
	@Override
	public void initData() {
		//获取数据，验证是否已经进行了商家认证
		try {
			//获取Prefs参数
			String uid = PrefUtils.getString("uid","",mActivity);
			//拼接参数
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();	
			// This request sends the id under the key "uid".
			para.add(new NetParamsInfo("uid", uid));
			//交互获取用户信息
			String result = BaseProtocol.loadNetData("http://api.backend.example/index.php/App/User/rzIndex",para);
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			if ("1".equals(status)) {
				JSONObject datajson = json.getJSONObject("rzIndex");
				//获取信息数组
				JSONArray jsonArray = datajson.getJSONArray("result");
				//解析参数
				JSONObject rzIndex = jsonArray.getJSONObject(0);
				String name = rzIndex.getString("name");
				String cardid = rzIndex.getString("cardid");
				String type = rzIndex.getString("type");
				//用户认证前的信息保存
				user.name = name;
				user.cardid = cardid;
				// The verification type is kept in user.mobile, and refreshView reads it there to
				// pick the starting tab.
				user.mobile = type;
				//判断并携带用户店铺信息
				if ("shop".equals(type)) {
					// Shop name and image are read only for type "shop"; for other types they stay
					// unset.
					String shop_name = rzIndex.getString("shop_name");
					String shop_img = rzIndex.getString("shop_img");
					//转换图片
					Bitmap shop_pic = BitmapUtils.getBitmap(shop_img);
					//数据转换
					user.shop_name = shop_name;
					user.img =shop_pic;
				}
			}
		} catch (Exception e) {
			// On failure, or on a status other than "1", user keeps empty fields, so user.mobile
			// is null and refreshView checks tab 1.
			e.printStackTrace();
		}
	}
	
	@Override
	public void refreshView() {
		//RadioGroup单选事件监听
		mRgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//识别RBchange事件，加载不同页面
				switch (checkedId) {
				// Tab 2 maps to index 1, tab 3 to index 2 and tab 1 to index 0.
				case R.id.rb_rz_tab2:
					setFragment(1);
					break;
				case R.id.rb_rz_tab3:	
					setFragment(2);
					break;
				case R.id.rb_rz_tab1:
					setFragment(0);
					break;
				default:
					break;
				}
			}
			
		});
		//初始化时根据认证类型选中对应页签
		if ("shop".equals(user.mobile)) {
			// The listener is set above first, so this setChecked fires it and loads the matching
			// child page.
			mRbTab2.setChecked(true);
		}else {
			mRbTab1.setChecked(true);
		}
	}
	
}
