/*
 * Keeps a static list of banner views and fetches the service token that the rest of the panel
 * code depends on. requestToken signs device fields with the app key and calls the token endpoint
 * through UrlFetchTask in the caller's own thread. On success it stores the returned endpoints and
 * token in Config, starts requests for registered banners that have no data yet and, when
 * loadState is 0 or 2, starts a panel fetch. The requesting flag blocks overlapping token requests
 * until a callback clears it.
 */
package com.jalvedex.cross.panel;

import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.promotion.BannerAdView;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据管理器,用于门户的向主要接口请求token以及面板的一些历史相关数据
 * 
 */
public final class BannerManager {

	/**
	 * Set to true when a token request starts and cleared by its callbacks; while it is set,
	 * requestToken returns without sending anything.
	 */
	public static boolean requesting = false;
	/**
	 * Panel type passed to fetchPanel after a token arrives; PanelImageLoader treats 21 as the big
	 * panel and any other value as the small one.
	 */
	public static int panelType = 21;

	// 面板的多个banner
	private static ArrayList<BannerAdView> banners = null;

	
	/**
	 * The list is created on first use; the contains check keeps a view that is registered twice
	 * to a single entry.
	 */
	public static void registerBanner(BannerAdView bannerAdView) {
		if (banners == null)
		{
			banners = new ArrayList<BannerAdView>();
		}

		if (!banners.contains(bannerAdView))
		{
			banners.add(bannerAdView);
		}
	}

	/**
	 * 设置所有banner是否自动刷新
	 */
	public static void setAutoFresh(boolean autoFresh) {
		// Does nothing before the first registration or after destroy has nulled the list.
		if (banners != null) {
			for (BannerAdView banner : banners) {
				banner.setAutoFresh(autoFresh);
			}
		}
	}

	/**
	 * 加载面板，面板弹出时唤醒
	 * 
	 * @param type
	 *            大面板类型与小面板
	 */
	public static void fetchPanel(int type) {
		// Each call starts a new thread, so several panel fetches can run at the same time.
		new PanelFetchThread(type).start();
	}

	/**
	 * 向服务端请求token
	 * 
	 * @param appid
	 *            应用的key
	 * @param appKey
	 *            参与签名的密钥
	 */
	public static void requestToken(String appid, String appKey) {
		
		// An empty id or key, or a request already in flight, ends the call before requesting is
		// set.
		if(CommonUtil.isEmpty(appid)||CommonUtil.isEmpty(appKey)
				|| requesting) {
			return;
		}
		
		requesting = true;

		Map<String, Object> map = new HashMap<String, Object>();
		// A null deviceId is sent as the empty string, the same substitution the signature uses,
		// so the sent value and the signed value match.
		map.put("duid", NetUtil.encode(DeviceInfo.deviceId != null ? DeviceInfo.deviceId : ""));
		map.put("device", NetUtil.encode(DeviceInfo.deviceKey));
		map.put("mac", NetUtil.encode(DeviceInfo.macAddress));
		map.put("app_key", appid);
		// The same ts value is both sent and included in the signature.
		long ts = System.currentTimeMillis();
		map.put("ts", ts);
		// 设置签名算法
		String signature = CommonUtil
				.digest((DeviceInfo.deviceId != null ? DeviceInfo.deviceId : "")
						+ DeviceInfo.deviceKey + appid + DeviceInfo.macAddress + ts
						+ appKey);
		// The digest covers deviceId (empty when null), deviceKey, appid, macAddress, ts and
		// appKey in that order; appKey itself is not sent.
		map.put("signature", signature);
		map.put("v", 1);

		String url = NetUtil.buildUrl(Config.HOST + "/xpromt/credit/get_token",
				map);

		UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(url));

		// 使用匿名类实现回调接口，接收服务器返回数据
		task.listener = new UrlFetchTask.ResponseListener() {
			@Override
			public final void onSuccess(URLConnection conn) {
				
				
				// get the response string
				String resultString = NetUtil.readString(conn);
				
				JSONObject json = CommonUtil.parseObject(resultString);

				// A missing ret reads as -1 and counts as a failure, so only an explicit 0 stores
				// anything.
				int ret = CommonUtil.optInt(json, "ret", -1);
				JSONObject data = CommonUtil.optJSONObject(json, "data");
				String msg = CommonUtil.optString(json, "msg", null);

				if (ret == 0) {

					// With ret 0 but no data object, nothing is stored and requesting is still
					// cleared at the end.
					if (data != null) {

						// 获取服务器URL
						Config.bannerUrl = CommonUtil.optString(data, "get_banner", "");
						Config.panelUrl = CommonUtil.optString(data, "get_panel", "");
						Config.token = CommonUtil.optString(data, "token", "");
						Config.jsonPanelUrl = CommonUtil.optString(data, "get_json_panel", "");
						// timeout is 0 when the response omits it.
						Config.timeoutMillis = CommonUtil.optInt(data, "timeout", 0);
						// Stores the full signed token URL that produced this response.
						Config.connectUrl = url;

						// 让尚未取得数据的banner开始请求
						if (banners != null) {
							Iterator<BannerAdView> iterator = banners.iterator();

							while (iterator.hasNext()) {

								BannerAdView adView = iterator.next();

								// Only banners whose getArray is still null start a request;
								// banners that already hold data are left alone.
								if (adView.getArray() == null) {
									adView.startRequest();
								}

							}
						}
						
						// 获取json面板字符串
						if (loadState == 0 || loadState == 2) {
							// The panel URL is built from jsonPanelUrl, so an empty value skips
							// the fetch and clears the flag before the early return.
							if (CommonUtil.isEmpty(Config.jsonPanelUrl)) {
								requesting = false;
								return;
							}
							// The fetch runs on its own thread, so requesting is cleared before
							// the panel data arrives.
							fetchPanel(panelType);

						}

					}

				} else {
					CommonUtil.logError("Authentication failed, error is:" + msg);
				}
				
				requesting = false;

			}

			/**
			 * error handle when url connection failed
			 */
			@Override
			public final void onFailure(URLConnection conn, int responseCode) {
				// The code is -1 for a null URL or an IOException, otherwise it is the HTTP
				// status.
				CommonUtil.logError("url connection failed statuscode = " + responseCode);
				requesting = false;
			}
		};

		// 发起一次网络请求
		task.run();
	}

	// 面板加载状态, 为0或2时取得token后会请求面板数据
	public static int loadState = 0;

	/**
	 * destory the banners
	 */
	public static void destroy() {
		// Each banner is stopped before the list is nulled; a later registerBanner then starts a
		// fresh list.
		if (banners != null) {
			Iterator<BannerAdView> iterator = banners.iterator();
			
			while (iterator.hasNext()) {
				iterator.next().stop();
			}
			banners.clear();
			banners = null;
		}
	}
}
