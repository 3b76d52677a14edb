/*
 * A single shared object that holds the panel entries, an 8-slot bitmap array and the file cache
 * used by the loaders. Creating it starts loaders for the two play buttons in slots 5 and 6.
 * loadPanel stores the entries, loads a star image into slot 7 and starts one PanelImageLoader per
 * entry, each writing the slot equal to its entry index.
 */
package com.jalvedex.cross.panel;

import android.graphics.Bitmap;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.view.PanelHolder;

import org.json.JSONObject;

/**
 * 汇总管理Panels的数据与图片数组, 以单例方式提供
 * 
 */

public final class PanelManager {

	private static PanelManager instance = null;

	JSONObject[] panelData;
	Bitmap[] bitmaps = null;
  FileCache cache = null;
	private int type = 21;
  PanelHolder listener = null;

	private PanelManager() {
		this.cache = FileCache.getInstance();
		// Slots 0 to 4 hold panel images; slots 5 to 7 hold the buttons and the star image.
		this.bitmaps = new Bitmap[8];
		loadButtonImage("/images/xpromt/images/play-big.png", 5);
		loadButtonImage("/images/xpromt/images/play-small.png", 6);
	}

	private void loadButtonImage(final String buttonPath, final int index) {
		new ButtonImageLoader(this, buttonPath, index).start();
	}

	/**
	 * get singleton of PanelManager
	 * 
	 * @return
	 */
	public static PanelManager getInstance() {
		// The instance is created on the first call, and that call starts the two button loader
		// threads.
		if (instance == null) {

			instance = new PanelManager();
		}

		return instance;
	}

	/**
	 * 设置面板图片加载后的回调
	 * 
	 * @param l
	 */
	public final void setListener(PanelHolder l) {
		listener = l;
	}

	/**
	 * 加载面板背景等图片
	 * 
	 * @param jsonArray
	 */
	public final void loadPanel(JSONObject[] jsonArray, int paneltype) {
		panelData = jsonArray;
		type = paneltype;

		// Type 21 selects the 14K star image; every other type selects the 24K one.
		loadButtonImage(type == 21 ? "/images/xpromt/images/14K-STAR.jpg" : "/images/xpromt/images/24K-STAR.jpg", 7);

		// 开始载数据

		for (int i = 0; i < jsonArray.length; i++) {
			new PanelImageLoader(this, i).start();
		}
	}

	public final Bitmap[] getBitmaps() {

		return bitmaps;
	}

	/**
	 * get the JsonArray
	 * 
	 * @return
	 */
	public final JSONObject[] getArray() {

		return panelData;

	}
}
