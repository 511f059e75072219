/*
 * Fetches a bitmap from a URL and crops or scales one into a new bitmap.
 */
package com.velsarix.yyspace.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 *功能：图片工具类
 *
 */
public class BitmapUtils {

	/**
	 * 下载并解码网络图片，失败时返回null
	 */
	public static Bitmap getBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so null can come back without
			// an exception.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			LogUtils.e("getBitmap", url + " " + e);
			return null;
		}
	}

	/**
	 * 从中间裁剪出正方形图片
	 */
	public static Bitmap imageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// For 400×300: side 300, x offset (400-300)/2 = 50, y offset 0, giving the centred 300×300
		// square.
		int side = Math.min(w, h);
		return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
	}

	/**
	 * 按比例缩放图片
	 */
	public static Bitmap resizeBmp(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// A scale of 0.5 on 400×300 gives 200×150; true turns on filtering while scaling.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
