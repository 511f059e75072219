// Stand-in for xUtils 2's RequestParams (the library is not served here):
// collects the file parts and name/value text parts HttpUtils sends as multipart/form-data.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class RequestParams {

	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
	private final List<NameValuePair> textParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public void addBodyParameter(List<NameValuePair> pairs) {
		if (pairs != null) {
			textParams.addAll(pairs);
		}
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}

	public List<NameValuePair> getTextParams() {
		return textParams;
	}
}
