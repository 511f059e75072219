// Stand-in for xUtils 2's HttpUtils (the library is not served here):
// sends RequestParams as multipart/form-data with HttpURLConnection on a background
// thread and reports the UTF-8 body (2xx) or the failure on the main thread.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * send returns nothing in this stub, whereas xUtils 2's send returns an HttpHandler through which
 * the request can be cancelled.
 */
public class HttpUtils {

	private static final int TIMEOUT = 15 * 1000;
	private static final String CRLF = "\r\n";

	public HttpUtils() {
	}

	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(method, url, params);
					int code = conn.getResponseCode();
					String msg = "HTTP " + code + " " + conn.getResponseMessage();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					String body = in == null ? "" : readString(in);
					conn.disconnect();
					if (code >= 200 && code < 300) {
						success(callBack, body);
					} else {
						failure(callBack, new HttpException(msg, null), msg);
					}
				} catch (Exception e) {
					failure(callBack, new HttpException(String.valueOf(e), e), String.valueOf(e));
				}
			}
		}, "HttpUtils").start();
	}

	private HttpURLConnection open(HttpRequest.HttpMethod method, String url,
			RequestParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method.name());
		// Any non-null params go out as multipart/form-data even with no file parts, whereas
		// xUtils 2 sends text-only body parameters as a URL-encoded form.
		if (params != null) {
			String boundary = "----xutils" + System.currentTimeMillis();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (NameValuePair pair : params.getTextParams()) {
				write(out, "--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + CRLF
						+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
						+ (pair.getValue() == null ? "" : pair.getValue()) + CRLF);
			}
			for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
				File file = entry.getValue();
				String name = file.getName().toLowerCase(Locale.US);
				String type = name.endsWith(".jpg") || name.endsWith(".jpeg")
						? "image/jpeg" : "application/octet-stream";
				write(out, "--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getName() + "\"" + CRLF
						+ "Content-Type: " + type + CRLF + CRLF);
				copy(new FileInputStream(file), out);
				write(out, CRLF);
			}
			write(out, "--" + boundary + "--" + CRLF);
			out.close();
		}
		return conn;
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		return new String(bytes.toByteArray(), "UTF-8");
	}

	private static <T> void success(final RequestCallBack<T> callBack, final String body) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>((T) body));
			}
		});
	}

	private static <T> void failure(final RequestCallBack<T> callBack,
			final HttpException error, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
