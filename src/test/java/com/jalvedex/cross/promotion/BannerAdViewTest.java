package com.jalvedex.cross.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.cross.PromoTestBase;
import com.jalvedex.cross.internal.Config;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import promo.PromoServer;

public class BannerAdViewTest extends PromoTestBase {
  static final int RED = 0xFFC62828;
  static final int GREEN = 0xFF2E7D32;

  @Test
  public void bannerFromALayoutShowsItsAdsInTurnAndOpensTheOneShown() throws Exception {
    // A short refresh interval, so the await calls below see the ads change; the later pauses of
    // 400 and 700 are longer than this, so a rotation would show within them if it were still
    // running.
    Config.bannerRefreshInterval = 300;
    // made before the token arrives, it starts when it does
    BannerAdView banner = new BannerAdView(activity, Robolectric.buildAttributeSet().build());
    activity.setContentView(banner);
    startUp(1, 21);

    await(() -> banner.getBackground() instanceof BitmapDrawable && middleColour(banner.getBackground()) == RED);
    Bitmap shown = ((BitmapDrawable) banner.getBackground()).getBitmap();
    // The transparent top-left pixel shows that the bitmap was drawn with rounded corners and is
    // not the raw image.
    assertEquals("rounded corner", 0, Color.alpha(shown.getPixel(0, 0)));
    await(() -> middleColour(banner.getBackground()) == GREEN);
    await(() -> middleColour(banner.getBackground()) == RED);

    promotion.setAutoFresh(false);
    // Waiting first lets any switch already under way finish, so the drawable kept next is the
    // settled one.
    pause(400);
    Drawable kept = banner.getBackground();
    int still = middleColour(kept);
    pause(700);
    assertSame(kept, banner.getBackground());

    banner.performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    String click = still == RED ? "market://details?id=com.example.red" : "market://details?id=com.example.green";
    // The opened link is the click_url of whichever ad was showing, with the current token
    // appended.
    assertEquals(click + "&token=" + Config.token, opened.getDataString());
    // Even with automatic refresh off, a click moves the banner on to the other ad.
    await(() -> middleColour(banner.getBackground()) != still);

    // Destroying the promotion must stop the banner even though the banner's own automatic refresh
    // is on again.
    banner.setAutoFresh(true);
    promotion.destroy();
    pause(100);
    Drawable stopped = banner.getBackground();
    pause(700);
    assertSame(stopped, banner.getBackground());
  }

  @Test
  public void rotatedBannerTurnsItsImage() {
    startUp(1, 21);
    BannerAdView banner = new BannerAdView(activity, 12, true, true);
    activity.setContentView(banner);
    await(() -> banner.getBackground() instanceof BitmapDrawable);
    Bitmap shown = ((BitmapDrawable) banner.getBackground()).getBitmap();
    assertEquals(90, shown.getWidth());
    // The bitmap is expected to be taller than it is wide.
    assertEquals(150, shown.getHeight());
  }

  @Test
  public void refusedListKeepsTheAdsAndStartSwitchesType() {
    startUp(1, 21);
    BannerAdView banner = new BannerAdView(activity, 12, false);
    await(() -> banner.getArray() != null && !banner.loading);
    JSONObject[] ads = banner.getArray();
    String token = Config.token;
    // The server refuses the list for a token it never issued, and the view must keep the same
    // array instance.
    Config.token = "not-issued";
    banner.startRequest();
    await(() -> !banner.loading);
    assertSame(ads, banner.getArray());

    Config.token = token;
    // Type 10 has its own list on the server, so a new array arrives.
    banner.start(10);
    await(() -> banner.getArray() != null);
    assertNotSame(ads, banner.getArray());
    assertTrue(banner.getArray()[0].optString("url").contains("/ad-blue.png"));
  }

  @Test
  public void cachedImageIsShownWithoutARequest() {
    startUp(1, 21);
    BannerAdView first = new BannerAdView(activity, 12, false);
    await(() -> first.getBackground() != null);
    int before = PromoServer.requests.size();
    BannerAdView second = new BannerAdView(activity, 12, false);
    await(() -> second.getBackground() != null);
    // For the second banner, only the list is requested again and no image path is, so its image
    // must come from the cache.
    assertEquals(Arrays.asList("/xpromt/banner/list"), PromoServer.requests.subList(before, PromoServer.requests.size()));
  }
}
