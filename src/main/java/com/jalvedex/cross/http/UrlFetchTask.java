package com.jalvedex.cross.http;

import com.jalvedex.cross.panel.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 封装一次URL的网络请求代码
 * 
 */
public final class UrlFetchTask implements Runnable {

	/**
	 * Both fields are set only through the constructor and run(); run() executes on the caller's
	 * thread and starts no thread of its own.
	 */
	private URL url = null;
	private HttpURLConnection conn = null;

	public ResponseListener listener = null;

	/**
	 * interface for response callback
	 */
	public static interface ResponseListener {

		/**
		 * got normal response
		 */
		void onSuccess(URLConnection conn);

		/**
		 * got error with a response code
		 */
		void onFailure(URLConnection conn, int responseCode);
	}

	/**
	 * 
	 * @param url
	 *            由客户端根据config产生完整的请求url
	 */
	public UrlFetchTask(URL url) {
		this.url = url;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {

			if (url == null) {
				listener.onFailure(conn, -1);
				listener = null;
			} else {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Only the connect phase is bounded, at 5000 ms; no read timeout is set here.
				conn.setConnectTimeout(5 * 1000);
				conn.connect();
				// Any status other than 200 goes to onFailure, including other 2xx codes; -1
				// stands for a null URL or an IOException.
				int statuscode = conn.getResponseCode();

				if (statuscode == HttpURLConnection.HTTP_OK) {

					if (listener != null) {
						listener.onSuccess(conn);
						listener = null;
					}

				} else {
					if (listener != null) {

						listener.onFailure(conn, statuscode);
						listener = null;
					}
				}

			}

		} catch (IOException e) {

			listener.onFailure(conn, -1);

			CommonUtil.logException(e, "url connection error of IOException");

		} finally {
			// The listeners read the response inside their callbacks; afterwards the connection
			// and its stream are released.
			if (conn != null) {
				conn.disconnect();
			}
		}

	}
}
