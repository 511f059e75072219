/*
 * A user record of public fields; NearbyFragment fills only uid, name, distances and img from each
 * nearby-user result.
 */
package com.velsarix.yyspace.domain;

import android.graphics.Bitmap;

/**
 * 用户信息实体
 */
public class UserInfo 
{
	//基本信息
	public String yun;
	public String address;
	
	//联系信息
	public String mobile;
	public String wx;
	public String qq;
	public Bitmap img;
	
	//认证信息
	public String uid;
	public String cardid;
	public String shop_name;
	public String name;
	public String distances;

	
}
