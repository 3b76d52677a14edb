package com.jalvedex.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.promotion.CrossPromotion;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import promo.PromoServer;

public class StartUpTest extends PromoTestBase {

  @Test
  public void startUpStoresTheServersUrlsAndConnects() {
    startUp(1, 21);

    assertEquals("http://promo.example/xpromt/banner/list?type={1}", Config.bannerUrl);
    assertEquals("http://promo.example/xpromt/panel/json?type={1}", Config.jsonPanelUrl);
    assertFalse(Config.panelUrl.isEmpty());
    assertEquals(32, Config.token.length());
    assertEquals(3600, Config.timeoutMillis);
  }

  @Test
  public void refusedKeyIsLoggedAndFetchesNothing() throws Exception {
    int before = PromoServer.requests.size();
    promotion = new CrossPromotion(activity, "demo-app", "wrong-secret", 0, 21);
    await(() -> !BannerManager.requesting && PromoServer.requests.size() > before);
    Thread.sleep(200);

    assertFalse(promotion.isConnect());
    assertNull(Config.bannerUrl);
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Authentication failed")));
    assertEquals(1, PromoServer.requests.size() - before);
  }
}
