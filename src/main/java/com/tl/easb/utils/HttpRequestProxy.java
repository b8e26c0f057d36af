/*
 * One-shot GET helper that logs every failure and turns it into a null result.
 */
package com.tl.easb.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpRequestProxy {
	private static Logger log = Logger.getLogger(HttpRequestProxy.class);

	/**
	 * Sends a GET request with the parameters encoded in the given charset and returns the
	 * response body, or null when the request fails.
	 */
	public static String doGet2(String url, Map<String, String> params, String encoding) {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys and values are form-encoded, so a=x y under UTF-8 becomes a=x+y. A null
				// value throws, and the call then returns null.
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), encoding))
						.append('=').append(URLEncoder.encode(param.getValue(), encoding));
			}
			// Appends with & when the url already has a query. Empty params still add a trailing ?
			// or &.
			HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query)
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// getInputStream throws for status 400 and above, so error responses also end in null.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				return new String(body.toByteArray(), encoding);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			log.error("http request failed: " + url, e);
			return null;
		}
	}
}
