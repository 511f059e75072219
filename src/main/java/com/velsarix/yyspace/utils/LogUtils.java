/*
 * Thin wrappers over android.util.Log with a fixed default tag for the one-argument forms; s
 * writes to standard output instead.
 */
package com.velsarix.yyspace.utils;

import android.util.Log;

/**
 *
 *功能：日志工具类
 *
 */
public class LogUtils {

	private static final String TAG = "YYSpace";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * 输出到控制台
	 */
	public static void s(String msg) {
		System.out.println(msg);
	}
}
