/*
 * Holds process-wide static settings shared by the promotion activities; HOST is prefixed to each
 * cache-relative image path when a missing image must be fetched.
 */
package com.jalvedex.cross.internal;

public final class Config {
  public static final String HOST = "http://promo.example";
  public static final String DEFAULT_TITLE = "More Free Games";
  public static String connectUrl = null;
  public static String bannerUrl = null;
  public static String panelUrl = null;
  public static String jsonPanelUrl = null;
  public static String token = null;
  public static String iconUrl = null;
  public static String logoUrl = null;
  public static int retryCount = 0;
  public static int timeoutMillis = 30000;
  public static String APP_ID = null;
  public static String APP_KEY = null;
  /** Periods in ms of the banner rotation and of the panel data refresh. */
  public static long bannerRefreshInterval = 10000;
  public static long panelRefreshInterval = 300000;
  public static String packageName = null;
}
