/*
 * Collects device identifiers into static fields that BannerManager sends and signs when it
 * requests a token. collect must run first; until it does, deviceId, deviceKey and macAddress are
 * null. Each probe has its own try/catch, so a failing system service or a denied permission only
 * logs and leaves that field unchanged. Display size, external storage writability and the line
 * number are read too, but none of those values is kept.
 */
package com.jalvedex.cross.panel;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

/**
 * 门户SDK对设备信息的采集
 * 
 */
public final class DeviceInfo {

  /**
   * The private constructor allows only static use.
   */
  private DeviceInfo() {
  }

  public static String deviceId = null;
  private static String subscriberId = null;
  private static String ANDROID_ID = null;
  public static String deviceKey = null;

  public static String macAddress = null;

  /**
   * 采集设备信息
   * 
   * @param context
   */
  public static void collect(Context context) {

    try {
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = tm.getDeviceId();
      subscriberId = tm.getSubscriberId();
    } catch (Exception e) {
      CommonUtil.logException(e, "Failed to get tele info");
    }

    try {
      ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // A null or empty ANDROID_ID is stored as the empty string; if the lookup throws, the field
      // keeps its previous value.
      if (ANDROID_ID == null || ANDROID_ID.length() == 0) {
        ANDROID_ID = "";
      }
    } catch (Exception e) {
      CommonUtil.logWarning(e, "Failed to get ANDROID_ID");
    }

    // deviceKey falls back to ANDROID_ID when there is no device ID, and to the empty string when
    // both are null.
    deviceKey = (deviceId != null ? deviceId : ANDROID_ID);
    if(deviceKey == null){
      deviceKey = "";
    }

    if (subscriberId == null) {
      subscriberId = "";
    }

    try {
      WindowManager wm = (WindowManager) context
          .getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      @SuppressWarnings("unused")
      int screenWidth = display.getWidth();
      @SuppressWarnings("unused")
      int screenHeight = display.getHeight();
    } catch (Exception e) {
      CommonUtil.logException(e, "Failed to get display info");
    }

    try {
      String status = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(status)) {
        File dir = Environment.getExternalStorageDirectory();
        // A temp file is created and deleted to test writability, but the result is never stored.
        File tmpFile = new File(dir, "__ppy_tmp");
        if (tmpFile.exists()) {
          tmpFile.delete();
        }
        if (tmpFile.createNewFile()) {
          tmpFile.delete();
        }
      }
    } catch (Exception e) {
      CommonUtil.logWarning(e, "Failed to test external storage writable");
    }


    try {
     
      WifiManager wifiManager =
          (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      // A null MAC becomes the empty string; if the Wi-Fi lookup throws, macAddress keeps its
      // earlier value, which is null on the first call.
      if (wifiInfo.getMacAddress() != null) {
        macAddress = wifiInfo.getMacAddress();
      } else {
        macAddress ="";
      }
    } catch (Exception e) {
      CommonUtil.logWarning(e, "Failed to get WIFI MAC");
    }

    try {
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (tm.getLine1Number() != null) {
        @SuppressWarnings("unused")
        String phoneNumber = tm.getLine1Number();
      }
    } catch (Exception e) {
      CommonUtil.logException(e, "Failed to get phone number");
    }

  }

}
