/*
 * Tests the full-screen ad screen. The first test follows showFullScreenAd to its started intent,
 * builds the Activity from it, checks the screen stays invisible until its images load, then that
 * the close button finishes it and calls the delegate once. The second opens it in portrait and
 * checks the banner and close images are turned. The third routes HTTP to a socket that never
 * answers and checks that each entry point returns quickly and toasts a network failure instead of
 * opening a screen.
 */
package com.jalvedex.cross.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvedex.cross.PromoTestBase;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FullADActivityTest extends PromoTestBase {

  @Test
  public void fullScreenAdShowsWithItsFirstImageAndTellsItsCloseOnce() {
    startUp(1, 21);
    int[] closed = {0};
    promotion.setFullAdClosedDelegate(() -> closed[0]++);
    promotion.showFullScreenAd(activity);

    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(FullADActivity.class.getName(), intent.getComponent().getClassName());
    // Only create() runs, so the screen can be seen before its images arrive.
    FullADActivity screen = Robolectric.buildActivity(FullADActivity.class, intent).create().get();
    RelativeLayout root = FullADActivity.getRootLayout(screen);
    assertEquals(View.INVISIBLE, root.getVisibility());
    BannerAdView banner = (BannerAdView) root.getChildAt(0);
    await(() -> root.getVisibility() == View.VISIBLE);
    // The middle pixel must match the colour expected from the server's first banner image.
    assertEquals(0xFF1565C0, middleColour(banner.getBackground()));
    ImageView close = (ImageView) root.getChildAt(1);
    await(() -> close.getDrawable() != null);

    close.performClick();
    assertTrue(screen.isFinishing());
    // Closing empties the root layout as well as finishing the screen.
    assertEquals(0, root.getChildCount());
    assertEquals(1, closed[0]);
    // A back press after closing must not call the delegate a second time.
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, closed[0]);
  }

  @Test
  public void portraitStandsTheBannerUpAndTurnsTheCloseImage() {
    startUp(1, 21);
    // Built directly with the isPortrait extra rather than through showFullScreenAd.
    Intent intent = new Intent(activity, FullADActivity.class).putExtra("isPortrait", true);
    FullADActivity screen = Robolectric.buildActivity(FullADActivity.class, intent).setup().get();
    RelativeLayout root = FullADActivity.getRootLayout(screen);
    View banner = root.getChildAt(0);
    // In portrait the banner's layout height exceeds its width.
    assertTrue(banner.getLayoutParams().height > banner.getLayoutParams().width);
    ImageView close = (ImageView) root.getChildAt(1);
    await(() -> close.getDrawable() != null);
    // The turned close image is expected to be 56 px tall.
    assertEquals(56, close.getDrawable().getIntrinsicHeight());
    await(() -> banner.getBackground() != null);
    // The banner image itself is also upright in portrait.
    assertTrue(banner.getBackground().getIntrinsicHeight() > banner.getBackground().getIntrinsicWidth());
  }

  @Test
  public void withoutAServerNothingOpensAndAToastSaysSo() throws Exception {
    // A port that takes each connection and drops it unanswered after 600 ms.
    ServerSocket silent = new ServerSocket(0);
    // Holds each connection 600 ms and closes it unanswered; closing the socket in finally makes
    // accept throw, which ends the thread.
    new Thread(() -> {
      while (true) {
        try (Socket connection = silent.accept()) {
          Thread.sleep(600);
        } catch (Exception e) {
          return;
        }
      }
    }).start();
    System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
    try {
      promotion = new CrossPromotion(activity, "demo-app", "demo-secret", 0, 21);
      // The short sleep lets the start-up request begin, so the wait below sees it end rather than
      // not yet started.
      Thread.sleep(100);
      await(() -> !BannerManager.requesting);
      // Each call asks for the token again, off the main thread, and returns at once.
      returnsAtOnce(() -> promotion.showFullScreenAd(activity));
      await(() -> ShadowToast.shownToastCount() == 1);
      assertEquals("Network connection failed.", ShadowToast.getTextOfLatestToast());
      returnsAtOnce(() -> promotion.showPanel(activity, 0));
      await(() -> ShadowToast.shownToastCount() == 2);
      assertEquals("Network connection failed.", ShadowToast.getTextOfLatestToast());
      // Making a banner must also return at once.
      returnsAtOnce(() -> new BannerAdView(activity, 12, true));
      Thread.sleep(100);
      await(() -> !BannerManager.requesting);
      // None of the three calls started an Activity.
      assertNull(shadowOf(activity).getNextStartedActivity());
    } finally {
      silent.close();
      System.setProperty("http.proxyPort", String.valueOf(port));
    }
  }

  private static void returnsAtOnce(Runnable call) {
    long start = System.currentTimeMillis();
    call.run();
    // 300 ms is below the socket's 600 ms hold, so a call that waited on the network fails here.
    assertTrue(System.currentTimeMillis() - start < 300);
  }
}
