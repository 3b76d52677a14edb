package com.jalvedex.cross.cache;

import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片的文件缓存: key为url或站内路径, 文件以key的摘要命名, 存放在应用的缓存目录
 * 
 */
public final class FileCache {

	private static FileCache instance = null;

	private FileCache() {
	}

	public static synchronized FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}

	/**
	 * The folder is looked up at each call, since a view may make the cache before CrossPromotion
	 * sets the context.
	 */
	public File getFile(String key) {
		return new File(CrossPromotion.ctx.getCacheDir(), CommonUtil.digest(key));
	}

	public boolean exists(String key) {
		return getFile(key).exists();
	}

	/**
	 * @return the cached bytes, or an empty array when the file is absent or unreadable
	 */
	public byte[] read(String key) {
		try {
			InputStream in = new FileInputStream(getFile(key));
			try {
				return CommonUtil.readBytes(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
