/*
 * Posts form-encoded parameters to a URL over HttpURLConnection and returns the response body as a
 * UTF-8 string, or an empty string after logging when anything fails.
 */
package com.velsarix.yyspace.net;

import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 *
 *功能：网络访问基类，以表单POST提交参数并返回服务器的响应
 *
 */
public class BaseProtocol {

	/**
	 * 访问网络，失败时返回空串（解析json时会抛出JSONException）
	 */
	public static String loadNetData(String url, List<NetParamsInfo> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Builds key=value pairs joined by '&', each part URL-encoded; for example a→"x y" and
			// b→null give "a=x+y&b=". A null list sends an empty body.
			if (params != null) {
				for (NetParamsInfo param : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(param.key, "UTF-8")).append('=')
							.append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// HttpURLConnection throws here for error statuses of 400 and above, which lands in
			// the catch and returns "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			in.close();
			conn.disconnect();
			return result.toString("UTF-8");
		} catch (Exception e) {
			LogUtils.e("loadNetData", url + " " + e);
			return "";
		}
	}
}
