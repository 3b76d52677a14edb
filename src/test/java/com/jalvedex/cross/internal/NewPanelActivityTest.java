/*
 * Tests the slide-in panel screen. loadPanel starts the SDK with a panel type and waits for
 * PanelManager's entries and every bitmap slot; open shows the panel and builds NewPanelActivity
 * from the started intent; slide runs the main looper long enough for a slide to end. The tests
 * cover the loaded data, a big panel's layout, clicks and close, the small panel with back ignored
 * while sliding, an image that arrives after the panel opens, and the toast when there is no panel
 * data.
 */
package com.jalvedex.cross.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.cross.PromoTestBase;
import com.jalvedex.cross.panel.PanelManager;
import com.jalvedex.cross.widget.AdListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import promo.PromoServer;

public class NewPanelActivityTest extends PromoTestBase {

  /** Starts up with a panel type and waits until its entries and all eight images are loaded. */
  private PanelManager loadPanel(int panelType) {
    startUp(0, panelType);
    PanelManager panels = PanelManager.getInstance();
    // getArray stays null until entries arrive, and every slot non-null means every image has
    // loaded.
    await(() -> panels.getArray() != null && Arrays.stream(panels.getBitmaps()).allMatch(Objects::nonNull));
    return panels;
  }

  private ActivityController<NewPanelActivity> open(int showType) {
    promotion.showPanel(activity, showType);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(NewPanelActivity.class.getName(), intent.getComponent().getClassName());
    // The show type passes through the intent unchanged.
    assertEquals(showType, intent.getIntExtra("showType", -1));
    return Robolectric.buildActivity(NewPanelActivity.class, intent);
  }

  private static AdListView adList(NewPanelActivity screen) {
    // The root's child 0 is the header, child 1 holds the AdListView and child 2 is the close
    // button.
    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    return (AdListView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
  }

  private static void slide() {
    // 600 ms of looper time is expected to cover a whole slide.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  @Test
  public void panelDataReachesPanelManager() {
    PanelManager panels = loadPanel(21);
    assertEquals(5, panels.getArray().length);
    assertTrue(panels.getArray()[1].optString("url").contains("/game-1.png"));
    // Slot 7's star differs by panel type: green near 0xE0 for type 21, near 0x8F for type 20
    // below.
    assertEquals(0xE0, Color.green(panels.getBitmaps()[7].getPixel(32, 32)), 4);
    // The play buttons: slot 5 for the big panel is 48 px wide, slot 6 for the small one 32 px.
    assertEquals(48, panels.getBitmaps()[5].getWidth());
    assertEquals(32, panels.getBitmaps()[6].getWidth());
  }

  @Test
  public void panelSlidesInShowsItsAdsAndSlidesOut() {
    loadPanel(21);
    NewPanelActivity screen = open(1).setup().get();
    slide();
    assertFalse(screen.animating);

    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(Config.DEFAULT_TITLE, ((TextView) root.getChildAt(0)).getText().toString());
    AdListView list = adList(screen);
    assertNotNull(list.bigPanelView.image);
    // Item 3 shows slot 4 as the same Bitmap object, not a copy.
    assertSame(PanelManager.getInstance().getBitmaps()[4], list.itemViews[3].image);
    assertEquals(View.VISIBLE, screen.sloganView.getVisibility());

    list.itemViews[1].performClick();
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // Item 1 opens entry 2's click_url with the token suffix added.
    assertEquals("market://details?id=com.example.game2&token=" + Config.token, opened.getDataString());

    // Tapping the close button slides the panel out; the screen finishes only after the slide.
    root.getChildAt(2).performClick();
    slide();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void smallPanelTakesTheOtherStarAndNoSlogan() {
    PanelManager panels = loadPanel(20);
    assertEquals(0x8F, Color.green(panels.getBitmaps()[7].getPixel(32, 32)), 4);
    ActivityController<NewPanelActivity> controller = open(0).create();
    NewPanelActivity screen = controller.get();
    assertNotNull(adList(screen).smallPanelView.image);
    assertEquals(View.GONE, screen.sloganView.getVisibility());
    // After create alone the slide-in has not ended, so the screen still counts as animating.
    assertTrue(screen.animating);
    // This back press arrives mid-slide and must be dropped.
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    controller.start().resume().visible();
    slide();
    assertFalse("back is swallowed while it slides", screen.isFinishing());
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    slide();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void imageThatArrivesLaterReachesTheOpenPanelUntilDestroy() throws Exception {
    // A short refresh so the panel's reload runs well within await's 10 s limit.
    Config.panelRefreshInterval = 800;
    // Clearing slot 1 opens the panel with item 0 empty.
    loadPanel(21).getBitmaps()[1] = null;
    AdListView list = adList(open(0).setup().get());
    assertNull(list.itemViews[0].image);
    // the panel's refresh loads it
    await(() -> list.itemViews[0].image != null);
    // The view holds the very Bitmap that now fills slot 1.
    assertSame(PanelManager.getInstance().getBitmaps()[1], list.itemViews[0].image);

    promotion.destroy();
    // After destroy, a 100 ms settle, then a full second, longer than the 800 ms refresh, must
    // bring no request.
    Thread.sleep(100);
    int fetched = PromoServer.requests.size();
    Thread.sleep(1000);
    assertEquals(fetched, PromoServer.requests.size());
  }

  @Test
  public void noPanelDataShowsAToast() {
    // Started with type 1 and without waiting for panel data, so PanelManager has none to show.
    startUp(1, 21);
    promotion.showPanel(activity, 0);
    assertEquals("Can't get the panel data", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
