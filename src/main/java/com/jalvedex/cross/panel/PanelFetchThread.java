/*
 * Fetches the entry list for one panel type on its own thread and hands the parsed entries to
 * PanelManager. The response's "data" field is itself a JSON string, which is parsed again, and
 * its own "data" field holds the array of entries.
 */
package com.jalvedex.cross.panel;

import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.internal.Config;

import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取面板信息，加载面板方法
 * 
 */
final class PanelFetchThread extends Thread {

  final int panelType;

  PanelFetchThread(int type) {
		super();
		panelType = type;
	}

	@Override
	public final void run() {

		// Needs jsonPanelUrl to be set by the token response first. For example, type 21 turns
		// "{1}" into "21", and the NetUtil suffix is appended after that.
		String url = Config.jsonPanelUrl.replace("{1}",
				Integer.valueOf(panelType).toString());

		url += NetUtil.getUrlSuffix();

		UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(url));

		task.listener = new UrlFetchTask.ResponseListener() {
			@Override
			public final void onSuccess(URLConnection conn) {
				String result = NetUtil.readString(conn);
				JSONObject json = CommonUtil.parseObject(result);

				int ret = CommonUtil.optInt(json, "ret", -1);
				String data = CommonUtil.optString(json, "data", null);
				JSONObject content = CommonUtil.parseObject(data);

				// 从json中取出JsonArray数据,用以创建面板
				JSONArray jsonArray = CommonUtil.parseArray(CommonUtil.optString(
						content, "data", ""));
				// Parsing happens before ret is checked; an entry that getJSONObject rejects
				// leaves a null slot that is still passed on.
				if (ret == 0) {
					JSONObject[] array = new JSONObject[jsonArray.length()];

					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							array[i] = jsonArray.getJSONObject(i);
						} catch (JSONException e) {
							CommonUtil
									.logException(e,
											"Failed to get a jsonobject from JsonArray");
						}
					}

					// 获取指定json面板字符产生数据
					PanelManager manager = PanelManager.getInstance();

					// Passes along the panel type as well, which decides the star image that
					// PanelManager loads.
					manager.loadPanel(array, panelType);
				}

			}

			/**
			 * handle api failed response here
			 */
			@Override
			public final void onFailure(URLConnection conn, int responseCode) {
				// When the URL is null, conn is null at this point, because UrlFetchTask calls
				// onFailure before it opens any connection.
				CommonUtil.logError("panel request  url connection failed url =  "
						+ conn.getURL() + "statuscode = " + responseCode);
			}
		};
		// 发起一次网络请求
		task.run();
	}
}
