/*
 * Loads the image for one panel entry on its own thread. The entry's "url" value is the cache key,
 * and the download URL is that key plus the NetUtil suffix. A missing file is downloaded
 * synchronously into the cache, and then the cached bytes are decoded into
 * PanelManager.bitmaps[index]. When a PanelHolder is registered, the bitmap is also copied into it
 * and the matching view is asked to redraw.
 */
package com.jalvedex.cross.panel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.view.BigPanelView;
import com.jalvedex.cross.view.PanelHolder;
import com.jalvedex.cross.view.PanelItemView;
import com.jalvedex.cross.view.SmallPanelView;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * 
 * 后台加载完全json所描述的大面板小面板的图片
 * 
 */
final class PanelImageLoader extends Thread {
	
	final PanelManager panelManager;
	private int index;

	PanelImageLoader(PanelManager panelManager, int index) {
		super();
		this.panelManager = panelManager;
		this.index = index;
	}

	@Override
	public final void run() {

		// 文件缓存的key与下载链接一样
		final String key = CommonUtil.optString(panelManager.panelData[index], "url", null);
		final String downloadUrl = key + NetUtil.getUrlSuffix();
		
		// Any exception from the download step is only logged; the cache read below still runs.
		try {

			if (!panelManager.cache.exists(key)) {

				UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(downloadUrl));

				task.listener = new UrlFetchTask.ResponseListener() {

					/**
					 * got normal response
					 */
					@Override
					public final void onSuccess(URLConnection conn) {
						try {

							// get the response data
							InputStream is = CommonUtil.getInputStream(conn);

							// write data to file
							byte[] data = CommonUtil.readBytes(is);
							is.close();

							File file = panelManager.cache.getFile(key);
							CommonUtil.writeFile(file, data);

						} catch (Exception e) {
							CommonUtil
									.logException(e,
											"Panel Imagefailed to get image from connection url = "
													+ conn.getURL());
						}
					}

					/**
					 * handle api failed response here
					 */
					@Override
					public final void onFailure(URLConnection conn,
							int responseCode) {
						CommonUtil
								.logError("Panel image url connection failed statuscode = "
										+ responseCode);
					}
				};
				task.run();

			}
		} catch (Exception e) {
			CommonUtil.logException(e, e.toString());
		}

		byte[] imgData = panelManager.cache.read(key);

		Bitmap bitmap = BitmapFactory
				.decodeByteArray(imgData, 0, imgData.length);
		if (bitmap == null) {
			CommonUtil.logError("set Bitmap,bitmap is null");
		}

		panelManager.bitmaps[index] = bitmap;

		if (panelManager.listener != null) {
			PanelHolder holder = panelManager.listener;
			// Copies the slot through the singleton's array, which matches the local bitmap when
			// panelManager is that singleton.
			holder.adList.bitmaps[index] = PanelManager.getInstance().getBitmaps()[index];

			// 第0张为面板背景, 1~4为面板中的条目
			if (index == 0) {
				if (holder.adList.panelType == 21) {
					BigPanelView bigPanel = holder.adList.bigPanelView;
					bigPanel.image = holder.adList.bitmaps[index];
					// postInvalidate is used because this runs on a background thread and not on
					// the UI thread.
					bigPanel.postInvalidate();
				} else {
					SmallPanelView smallPanel = holder.adList.smallPanelView;
					smallPanel.image = holder.adList.bitmaps[index];
					smallPanel.postInvalidate();
				}
			} else if (index < 5) {
				PanelItemView itemView = holder.adList.itemViews[index - 1];
				itemView.image = holder.adList.bitmaps[index];
				itemView.postInvalidate();
			}

			int i = 0;
			
			// With 8 slots, the bound is 5, so only slots 0 to 4 are counted and the button slots
			// 5 to 7 are ignored. For example, if slots 0 to 2 are loaded and slot 3 is empty, i
			// stops at 3 and the holder is kept.
			while (i < panelManager.bitmaps.length - 3
					&& panelManager.bitmaps[i] != null) {
				i++;
			}

			// The holder is dropped only once all five panel slots hold bitmaps.
			if (i >= 5) {
				panelManager.listener = null;
			}
		}
	}
}
