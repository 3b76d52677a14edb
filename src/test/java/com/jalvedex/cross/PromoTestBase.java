package com.jalvedex.cross;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.panel.PanelManager;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promo.PromoServer;

/** Starts the stand-in promotion server once and gives each test a fresh SDK state and host Activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class PromoTestBase {
  protected static int port = 0;

  protected Activity activity;
  protected CrossPromotion promotion;

  @BeforeClass
  public static void startServer() throws Exception {
    if (port == 0) {
      port = PromoServer.start(0);
    }
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @Before
  public void resetSdk() throws Exception {
    Config.connectUrl = Config.bannerUrl = Config.panelUrl = Config.jsonPanelUrl = Config.token = null;
    Config.APP_ID = Config.APP_KEY = null;
    Config.bannerRefreshInterval = Config.panelRefreshInterval = 60000;
    BannerManager.requesting = false;
    Field instance = PanelManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopSdk() {
    if (promotion != null) {
      promotion.destroy();
    }
  }

  /** Starts the SDK as an app does and waits for the token. */
  protected CrossPromotion startUp(int type, int panelType) {
    promotion = new CrossPromotion(activity, "demo-app", "demo-secret", type, panelType);
    await(promotion::isConnect);
    return promotion;
  }

  /** The colour at the middle of the image that a view shows. */
  public static int middleColour(Drawable shown) {
    Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  /** Lets the SDK's threads work for a while, then runs what they posted to the main looper. */
  public static void pause(long millis) throws InterruptedException {
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, at most 10 s. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
