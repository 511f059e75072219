/*
 * Returns the icon folder under the app's internal files directory, creating it when missing.
 */
package com.velsarix.yyspace.utils;

import java.io.File;

/**
 *
 *功能：文件目录工具类
 *
 */
public class FileUtils {

	/**
	 * 上传前保存图片的目录，不存在时创建
	 */
	public static File getIconDir() {
		File dir = new File(UIUtils.getContext().getFilesDir(), "icon");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
