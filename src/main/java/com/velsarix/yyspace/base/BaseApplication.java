/*
 * Keeps process-wide statics filled once in onCreate: the application context, a Handler and the
 * location service; the getters return null if called before onCreate runs.
 */
package com.velsarix.yyspace.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.velsarix.yyspace.service.LocationService;

/**
 *
 *功能：全局的application，保存上下文、主线程handler和定位服务
 *
 */
public class BaseApplication extends Application {

	private static Context mContext;
	private static Handler mHandler;
	private static LocationService locationService;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Created on the main thread in onCreate, so tasks posted to it run there.
		mHandler = new Handler();
		locationService = new LocationService(mContext);
	}

	public static Context getContext() {
		return mContext;
	}

	public static Handler getHandler() {
		return mHandler;
	}

	public static LocationService getLocationService() {
		return locationService;
	}
}
