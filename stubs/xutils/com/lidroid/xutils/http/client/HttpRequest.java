// Stand-in for xUtils 2's HttpRequest (the library is not served here):
// only the HttpMethod enum that HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
