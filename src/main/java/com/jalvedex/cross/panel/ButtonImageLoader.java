/*
 * Downloads one fixed button image from Config.HOST plus a relative path into the PanelManager
 * file cache when it is not cached yet. It then decodes the cached bytes into the manager's bitmap
 * slot at index. The download runs synchronously inside this thread, so the read that follows sees
 * the file as soon as the write succeeded.
 */
package com.jalvedex.cross.panel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.internal.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;

final class ButtonImageLoader extends Thread {
	
	final PanelManager panelManager;
	final String path;
	private int index;
	
	ButtonImageLoader(PanelManager panelManager, String path, int index) {
		super();
		this.panelManager = panelManager;
		this.path = path;
		this.index = index;
	}
	
	@Override
	public final void run() {
		// The cache key is the relative path and not the full URL.
		if (!panelManager.cache.exists(this.path)) {
			UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(Config.HOST + this.path));
			task.listener = new UrlFetchTask.ResponseListener() {
				@Override
				public final void onSuccess(URLConnection conn) {
					try {
						InputStream is = CommonUtil.getInputStream(conn);
						byte[] data = CommonUtil.readBytes(is);
						is.close();
						File file = panelManager.cache.getFile(path);
						CommonUtil.writeFile(file, data);
					} catch (Exception e) {
						CommonUtil.logException(e, "write image to file failed!");
					}
				}
				
				@Override
				public final void onFailure(URLConnection conn, int responseCode) {
					CommonUtil.logError("image url connection failed statuscode = "
							+ responseCode);
				}
			};
			task.run();
			
		}
		
		byte[] imgData = panelManager.cache.read(this.path);
		// decodeByteArray returns null for bytes it cannot decode; the slot is then set to null
		// and only a log line records it.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		if (bitmap == null) {
			CommonUtil.logError("set Bitmap,bitmap is null");
		}
		panelManager.bitmaps[index] = bitmap;
	}
}
