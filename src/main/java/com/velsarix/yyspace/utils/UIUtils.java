/*
 * Static helpers reaching the application context, its resources and main-thread handler through
 * BaseApplication, plus time formatting, version lookup and exit.
 */
package com.velsarix.yyspace.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.base.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 *功能：和ui相关的工具类
 *
 */
public class UIUtils {

	public static Context getContext() {
		// Null until BaseApplication.onCreate has run; every resource helper here depends on it.
		return BaseApplication.getContext();
	}

	public static Handler getHandler() {
		return BaseApplication.getHandler();
	}

	public static Resources getResource() {
		return getContext().getResources();
	}

	public static String getString(int resId) {
		return getResource().getString(resId);
	}

	public static int getColor(int resId) {
		return getResource().getColor(resId);
	}

	/**
	 * 在主线程执行任务，当前已是主线程时直接执行
	 */
	public static void postTaskSafely(Runnable task) {
		// Comparing loopers tells the main thread apart: there the task runs at once, elsewhere it
		// is queued to run later on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			getHandler().post(task);
		}
	}

	/**
	 * 延迟在主线程执行任务
	 */
	public static void postTaskDelay(Runnable task, long delayMillis) {
		getHandler().postDelayed(task, delayMillis);
	}

	/**
	 * 把毫秒数按格式转成时间字符串
	 */
	public static String getTime(String millis, String pattern) {
		// millis must be a decimal number string, otherwise Long.parseLong throws
		// NumberFormatException; the default time zone and locale apply.
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(millis)));
	}

	/**
	 * 获取清单文件中的版本名
	 */
	public static String getAppVersion() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 退出应用程序
	 */
	public static void exit() {
		BaseActivity.exit();
	}
}
