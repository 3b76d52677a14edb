/*
 * Holds process-wide static settings shared by the promotion activities; HOST is prefixed to each
 * cache-relative image path when a missing image must be fetched.
 */
package com.jalvedex.cross.internal;

public final class Config {
  public static final String HOST = "http://promo.example";
  public static final String DEFAULT_TITLE = "More Free Games";
  public static String contentUrl = null;
  public static String bannerUrl = null;
  public static String iconUrl = null;
  public static String logoUrl = null;
  public static int retryCount = 0;
  public static int timeoutMillis = 30000;
  public static String APP_ID = null;
  public static String packageName = null;
}
