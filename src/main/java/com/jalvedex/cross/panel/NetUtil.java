/*
 * Builds request URLs and reads response bodies as UTF-8 text. Failures in toUrl and readString
 * are logged and returned as null, so callers test for null instead of catching. The token suffix
 * is shared by the server list, image and click URLs.
 */
package com.jalvedex.cross.panel;

import com.jalvedex.cross.internal.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 拼装请求url与读取服务器返回的文本
 * 
 */
public final class NetUtil {

	private NetUtil() {
	}

	public static String encode(String text) {
		try {
			// UTF-8 is always supported, so the catch only rethrows unchecked.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * base?name=value&name=value, values as given
	 */
	public static String buildUrl(String base, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(base);
		char separator = '?';
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// Map order sets parameter order; the first gets '?' and the rest '&', so {a=1, b=2}
			// gives base?a=1&b=2. An empty map returns base unchanged.
			url.append(separator).append(param.getKey()).append('=').append(param.getValue());
			separator = '&';
		}
		return url.toString();
	}

	/**
	 * @return null when the url is malformed
	 */
	public static URL toUrl(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			CommonUtil.logException(e, "malformed url " + url);
			return null;
		}
	}

	/**
	 * @return the body as UTF-8 text, null when it can not be read
	 */
	public static String readString(URLConnection conn) {
		try {
			InputStream is = CommonUtil.getInputStream(conn);
			byte[] data = CommonUtil.readBytes(is);
			is.close();
			return new String(data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			CommonUtil.logException(e, "failed to read the response");
			return null;
		}
	}

	/**
	 * 服务器列表, 图片与点击url共用的参数, 以&name=value的形式附加在已有的query之后
	 */
	public static String getUrlSuffix() {
		// The token becomes a query value, so it is URL-encoded. Config.token is read on each
		// call, so the suffix always carries the current token.
		return "&token=" + encode(Config.token);
	}
}
