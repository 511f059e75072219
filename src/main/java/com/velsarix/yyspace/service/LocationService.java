/*
 * Wraps one LocationClient built from the given context: callers register listeners, set options
 * while it is stopped, then start and stop it.
 */
package com.velsarix.yyspace.service;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 *
 *功能：定位服务，封装定位SDK的LocationClient
 *
 */
public class LocationService {

	private LocationClient client;

	public LocationService(Context context) {
		client = new LocationClient(context);
	}

	/**
	 * 注册定位监听
	 */
	public void registerListener(BDLocationListener listener) {
		client.registerLocationListener(listener);
	}

	/**
	 * 注销定位监听
	 */
	public void unregisterListener(BDLocationListener listener) {
		client.unRegisterLocationListener(listener);
	}

	/**
	 * 设置定位参数，定位中不能修改
	 */
	public void setLocationOption(LocationClientOption option) {
		// An option set while the client is started is dropped silently, so stop first or set it
		// before start.
		if (!client.isStarted()) {
			client.setLocOption(option);
		}
	}

	/**
	 * 默认定位参数：打开GPS，需要地址信息
	 */
	public LocationClientOption getDefaultLocationClientOption() {
		// A new option object on each call; it takes effect only when passed to setLocationOption.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setIsNeedAddress(true);
		return option;
	}

	public void start() {
		client.start();
	}

	public void stop() {
		client.stop();
	}
}
