/*
 * Static helpers shared across the SDK: null-tolerant JSON parsing and lookup, logging under one
 * tag, stream and file I/O, bitmap rotation and corner rounding, and small screen queries. The
 * JSON helpers turn null or malformed input into a fallback instead of an exception, so callers
 * can chain them on server data without checks. The digest turns any key into a fixed-length name,
 * which FileCache uses as a file name.
 */
package com.jalvedex.cross.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK内部通用的工具方法: 字符串, json, 日志, 文件与图片处理
 * 
 */
public final class CommonUtil {

	/**
	 * Every log helper writes under this tag, so filtering the log by it shows all SDK messages.
	 */
	private static final String TAG = "CrossPromotion";

	/**
	 * Only static members, so no instance is ever made.
	 */
	private CommonUtil() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * lower-case hex MD5 of the UTF-8 text
	 */
	public static String digest(String text) {
		try {
			// MD5 always yields 16 bytes, so the result is always 32 hex characters; a null text
			// throws at getBytes.
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x pads small values, so 0x0a becomes "0a" and every byte takes exactly two
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this is not expected; it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return null when the text is null or not a json object
	 */
	public static JSONObject parseObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return an empty array when the text is not a json array
	 */
	public static JSONArray parseArray(String text) {
		if (text == null) {
			return new JSONArray();
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public static int optInt(JSONObject json, String name, int fallback) {
		// A null object, as parseObject returns for null or bad text, also gives the fallback, so
		// a parse and a lookup can be chained.
		return json == null ? fallback : json.optInt(name, fallback);
	}

	public static String optString(JSONObject json, String name, String fallback) {
		return json == null ? fallback : json.optString(name, fallback);
	}

	public static JSONObject optJSONObject(JSONObject json, String name) {
		return json == null ? null : json.optJSONObject(name);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void logException(Exception e, String msg) {
		Log.e(TAG, msg, e);
	}

	public static void logWarning(Exception e, String msg) {
		Log.w(TAG, msg, e);
	}

	public static InputStream getInputStream(URLConnection conn) throws IOException {
		return conn.getInputStream();
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at end of stream; each pass copies only the n bytes just filled.
		// The stream is left open for the caller to close.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void writeFile(File file, byte[] data) throws IOException {
		// Missing parent folders are created first so the stream can open; an existing file is
		// overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filter flag smooths the turned pixels; at 90 or 270 degrees the result has width and
		// height swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque rounded rectangle is drawn first as a mask on the transparent ARGB_8888
		// output.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// only the pixels inside the rounded rectangle take the image
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static int dpToPx(Context context, int dp) {
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 is
		// 5.0, giving 5 rather than 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isFullScreen(Activity activity) {
		// Tests only the window's FLAG_FULLSCREEN bit, not the system UI visibility.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static boolean isPortrait(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
