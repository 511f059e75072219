/*
 * Maps integer screen ids to Fragment instances and caches each one in a static SparseArrayCompat.
 * Any later request for the same id returns the same object for the life of the process.
 * getFragment checks the cache first and builds a fragment only on a miss. The ids are not
 * contiguous: no constant uses 19 or 27.
 */
package com.velsarix.yyspace.factory;

import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;

import com.velsarix.yyspace.fragment.FindPwdFragment;
import com.velsarix.yyspace.fragment.NearbyFragment;
import com.velsarix.yyspace.fragment.OrderManageFragment;
import com.velsarix.yyspace.fragment.OrderPayFragment;
import com.velsarix.yyspace.fragment.OrderPuRcFragment;
import com.velsarix.yyspace.fragment.OrderSaleFragment;
import com.velsarix.yyspace.fragment.PagerMoreFragment;
import com.velsarix.yyspace.fragment.PagerMyFragment;
import com.velsarix.yyspace.fragment.PagerPayFragment;
import com.velsarix.yyspace.fragment.PayCalcFragment;
import com.velsarix.yyspace.fragment.PayPuRcFragment;
import com.velsarix.yyspace.fragment.PaySaleFragment;
import com.velsarix.yyspace.fragment.RegisterFragment;
import com.velsarix.yyspace.fragment.TaskCreateFragment;
import com.velsarix.yyspace.fragment.TaskManageFragment;
import com.velsarix.yyspace.fragment.TaskPayRmbFragment;
import com.velsarix.yyspace.fragment.TaskProcessFragment;
import com.velsarix.yyspace.fragment.UpdatePwdFragment;
import com.velsarix.yyspace.fragment.UserFBackFragment;
import com.velsarix.yyspace.fragment.UserFollowFragment;
import com.velsarix.yyspace.fragment.UserInfoFragment;
import com.velsarix.yyspace.fragment.UserMessageFragment;
import com.velsarix.yyspace.fragment.UserSpreadFragment;
import com.velsarix.yyspace.fragment.UserVerifyFragment;
import com.velsarix.yyspace.fragment.VerifyBusinessFragment;
import com.velsarix.yyspace.fragment.VerifyPersonalFragment;

public class FragmentFactory
{
	/* 主界面模块  */
	public static final int MAIN_PAY = 0;
	public static final int MAIN_NEARBY = 1;
	public static final int MAIN_MY = 2;
	
	/*购买*/
	public static final int PAY_PURCHASE = 3;
	/*出售*/
	public static final int PAY_SALE = 4;
	/*实时计算器*/
	public static final int PAY_CALC = 5;
	
	/*个人认证*/
	public static final int RZ_GEREN = 6;
	
	/*商家认证*/
	public static final int RZ_SHANGJIA = 7;
	
	/*企业认证*/
	public static final int RZ_QIYE = 8;
	
	/*找回密码*/
	public static final int USER_FINDPWD = 9;
	
	/*用户注册*/
	public static final int USER_REGISTER = 10;
	
	/*个人信息*/
	public static final int USER_INFO = 11;
	
	/*操作记录*/
	public static final int USER_RECORD = 12;
	
	/*认证信息*/
	public static final int USER_VERIFY = 13;
	
	/*我的关注*/
	public static final int USER_FOLLOW = 14;
	
	/*消息中心*/
	public static final int USER_MESSAGE = 15;
	
	/*我的推广*/
	public static final int USER_SPREAD = 16;
	
	/*意见反馈*/
	public static final int USER_FEEDBACK = 17;
	
	/*修改密码*/
	public static final int USER_UPDATEPWD = 18;
	
	/*附近的人*/
	public static final int FRAGMENT_NEARBY = 20; 
	
	/*任务--创建任务*/
	public static final int TASK_CREATE = 21; 
	
	/*任务--任务管理*/
	public static final int TASK_MANAGE = 22; 
	
	/*订单--购买*/
	public static final int ORDER_PAY = 23; 
	
	/*订单--求购*/
	public static final int ORDER_PURC = 24; 
	
	/*订单--出售*/
	public static final int ORDER_SALE = 25; 
	
	/*任务--任务进程*/
	public static final int TASK_PROCESS = 26;
	
	/*任务--人民币*/
	public static final int TASK_PAY_RMB = 28;
	
	/**
	 * Static, so all callers share it; getFragment only ever adds entries, so a fragment built
	 * once keeps being reused.
	 */
	static SparseArrayCompat<Fragment> cachesFragment = new SparseArrayCompat<Fragment>();
	
	/**
	 * Returns the cached fragment for pos, creating it on the first call. An id with no matching
	 * case leaves fragment null, which is stored and returned. Because get cannot tell a stored
	 * null from a miss, each such call runs the switch again.
	 */
	public static Fragment getFragment(int pos)
	{
		Fragment fragment = cachesFragment.get(pos);
		if(fragment == null)
		{
			switch (pos) {
			case MAIN_PAY:
				fragment = new PagerPayFragment();
				break;
			case MAIN_NEARBY:
				// MAIN_NEARBY builds PagerMoreFragment; FRAGMENT_NEARBY is the id that yields
				// NearbyFragment.
				fragment = new PagerMoreFragment();
				break;
			case MAIN_MY:
				fragment = new PagerMyFragment();
				break;
			case PAY_PURCHASE:
				fragment = new PayPuRcFragment();
				break;	
			case PAY_SALE:
				fragment = new PaySaleFragment();
				break;	
			case PAY_CALC:
				fragment = new PayCalcFragment();
				break;	
			case RZ_GEREN:
				fragment = new VerifyPersonalFragment();
				break;
			case RZ_SHANGJIA:
				fragment = new VerifyBusinessFragment();
				break;
			// RZ_QIYE builds the same class as RZ_SHANGJIA but caches it under its own key, so the
			// two ids get separate instances.
			case RZ_QIYE:
				fragment = new VerifyBusinessFragment();
				break;
			case USER_FINDPWD:
				fragment = new FindPwdFragment();
				break;	
			case USER_REGISTER:
				fragment = new RegisterFragment();
				break;		
			case USER_INFO:
				fragment = new UserInfoFragment();
				break;	
			
			case USER_RECORD:
				// The record screen is served by the order-management fragment class.
				fragment = new OrderManageFragment();
				break;
			case USER_VERIFY:
				fragment = new UserVerifyFragment();
				break;	
			case USER_FOLLOW:
				fragment = new UserFollowFragment();
				break;	
			case USER_MESSAGE:
				fragment = new UserMessageFragment();
				break;	
			case USER_SPREAD:
				fragment = new UserSpreadFragment();
				break;
			case USER_FEEDBACK:
				fragment = new UserFBackFragment();
				break;	
			case USER_UPDATEPWD:
				fragment = new UpdatePwdFragment();
				break;	
			case FRAGMENT_NEARBY:
				fragment = new NearbyFragment();
				break;	
			case TASK_CREATE:
				fragment = new TaskCreateFragment();
				break;	
			case TASK_MANAGE:
				fragment = new TaskManageFragment();
				break;	
			case ORDER_PAY:
				fragment = new OrderPayFragment();
				break;	
			case ORDER_PURC:
				fragment = new OrderPuRcFragment();
				break;	
			case ORDER_SALE:
				fragment = new OrderSaleFragment();
				break;	
			case TASK_PROCESS:
				fragment = new TaskProcessFragment();
				break;	
			case TASK_PAY_RMB:
				fragment = new TaskPayRmbFragment();
				break;	
			}
			// Storing the fragment under pos makes the next call for this id hit the cache instead
			// of constructing a new one.
			cachesFragment.put(pos, fragment);
		}
		return fragment;
	}
}
