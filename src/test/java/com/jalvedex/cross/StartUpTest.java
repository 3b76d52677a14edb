/*
 * Checks the start-up handshake. A good key stores the server's URLs and a token; a refused key is
 * logged and nothing more is fetched; a token reply without a panel URL makes showing the panel
 * ask for a token again. The last test runs its own HTTP server on a free port and points the
 * proxy property at it, then restores the shared server's port.
 */
package com.jalvedex.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.promotion.CrossPromotion;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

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
    // Waits until the banner request is not running and the server has seen at least one new
    // request.
    await(() -> !BannerManager.requesting && PromoServer.requests.size() > before);
    // The extra sleep gives any further request time to reach the server before counting.
    Thread.sleep(200);

    assertFalse(promotion.isConnect());
    assertNull(Config.bannerUrl);
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Authentication failed")));
    // Exactly one new request means nothing was fetched after the refused one.
    assertEquals(1, PromoServer.requests.size() - before);
  }

  @Test
  public void tokenWithoutPanelUrlLetsTheNextTokenRequestThrough() throws Exception {
    AtomicInteger tokenRequests = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/xpromt/credit/get_token", ex -> {
      tokenRequests.incrementAndGet();
      // The reply carries a banner URL and a token but no panel URL.
      byte[] body = "{\"ret\":0,\"data\":{\"get_banner\":\"http://promo.example/b?type={1}\",\"token\":\"t\"}}"
          .getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The SDK's HTTP goes through this proxy port, so this server answers it; the finally block
    // restores the shared port so later tests are unaffected.
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    try {
      promotion = new CrossPromotion(activity, "demo-app", "demo-secret", 0, 21);
      await(promotion::isConnect);
      pause(200);
      // Without a panel URL, showing the panel asks for a token again.
      promotion.showPanel(activity, 0);
      // A second token request shows that the panel call asked again.
      await(() -> tokenRequests.get() == 2);
    } finally {
      server.stop(0);
      System.setProperty("http.proxyPort", String.valueOf(port));
    }
  }
}
