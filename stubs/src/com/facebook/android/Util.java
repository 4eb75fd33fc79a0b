/*
 * Replacement for the Facebook Android SDK's com.facebook.android.Util: openUrl makes the real
 * HTTP request it is asked for, with the bundle's strings as form or query parameters.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Util {

	public static String openUrl(String url, String method, Bundle params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			// Values that are not strings are skipped, while the SDK sends byte-array values of a
			// POST as multipart file parts.
			if (!(value instanceof String)) continue;
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode((String) value, "UTF-8"));
		}
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
			in.close();
		}
		return body.toString("UTF-8");
	}
}
