/*
 * Stand-in for the promotion server at Config.HOST (an ad service, not rebuilt here). It issues
 * tokens to the apps in stubs/promo.properties, checking each request's signature, and serves
 * their banner lists, panels and the images in stubs/images.
 *
 * Start, from the project's folder: java stubs/promo/PromoServer.java PORT
 * The app's JVM then sends its requests for the promo host here through the proxy setting
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PromoServer {
  private static final Path DIR = Paths.get("stubs");

  /** The path of every request, in order. */
  public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  private static final Properties data = new Properties();
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private static boolean verbose = false;

  public static void main(String[] args) throws IOException {
    verbose = true;
    System.out.println("promotion stand-in on port " + start(Integer.parseInt(args[0])));
  }

  /** Starts the server on the port (0 for a free one) and returns the port. */
  public static int start(int port) throws IOException {
    try (Reader in = new InputStreamReader(new FileInputStream(DIR.resolve("promo.properties").toFile()), StandardCharsets.UTF_8)) {
      data.load(in);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/xpromt/credit/get_token", handler(PromoServer::token));
    server.createContext("/xpromt/banner/list", handler(ex -> list(ex, "banner.")));
    server.createContext("/xpromt/panel/json", handler(ex -> list(ex, "panel.")));
    server.createContext("/images/", PromoServer::image);
    server.start();
    return server.getAddress().getPort();
  }

  interface Json {
    String answer(HttpExchange ex) throws Exception;
  }

  private static HttpHandler handler(Json json) {
    return ex -> {
      try {
        send(ex, 200, "application/json", json.answer(ex).getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      }
    };
  }

  private static String token(HttpExchange ex) throws Exception {
    Map<String, String> q = query(ex);
    String app = q.get("app_key");
    String secret = app == null ? null : data.getProperty("app." + app);
    if (secret == null) {
      return refusal(1, "unknown app");
    }
    String signed = q.get("duid") + q.get("device") + app + q.get("mac") + q.get("ts") + secret;
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))));
    if (!md5.equals(q.get("signature"))) {
      return refusal(2, "wrong signature");
    }
    String token = UUID.randomUUID().toString().replace("-", "");
    tokens.add(token);
    String base = base(ex);
    return "{\"ret\":0,\"data\":{\"get_banner\":" + quote(base + "/xpromt/banner/list?type={1}")
        + ",\"get_json_panel\":" + quote(base + "/xpromt/panel/json?type={1}")
        + ",\"get_panel\":" + quote(base + "/xpromt/panel/json?type=21")
        + ",\"token\":" + quote(token) + ",\"timeout\":3600}}";
  }

  /** A banner list as an array in data; a panel as json text in data, whose own data is the array. */
  private static String list(HttpExchange ex, String kind) {
    Map<String, String> q = query(ex);
    if (!tokens.contains(q.get("token"))) {
      return refusal(3, "invalid token");
    }
    String entries = data.getProperty(kind + q.get("type"));
    if (entries == null) {
      return refusal(4, "no " + kind + " of type " + q.get("type"));
    }
    StringBuilder array = new StringBuilder("[");
    for (String entry : entries.split(",")) {
      String[] parts = entry.trim().split(" ");
      array.append(array.length() > 1 ? "," : "").append("{\"url\":")
          .append(quote(base(ex) + "/images/ads/" + parts[0] + "?type=" + q.get("type")))
          .append(",\"click_url\":").append(quote(parts[1])).append('}');
    }
    array.append(']');
    String list = kind.equals("panel.") ? quote("{\"data\":" + array + "}") : array.toString();
    return "{\"ret\":0,\"data\":" + list + "}";
  }

  private static void image(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Path file = DIR.resolve("images").resolve(path.substring(path.lastIndexOf('/') + 1));
    if (Files.isRegularFile(file)) {
      send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(file));
    } else {
      send(ex, 404, "text/plain", new byte[0]);
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    requests.add(ex.getRequestURI().getPath());
    if (verbose) {
      System.out.println(status + " " + ex.getRequestURI());
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static String refusal(int ret, String msg) {
    return "{\"ret\":" + ret + ",\"msg\":" + quote(msg) + "}";
  }

  /** Where the request went: the promo host, as a proxy is asked, or else this server. */
  private static String base(HttpExchange ex) {
    URI uri = ex.getRequestURI();
    return uri.getHost() != null ? uri.getScheme() + "://" + uri.getRawAuthority() : "http://" + ex.getRequestHeaders().getFirst("Host");
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return q;
  }

  private static String quote(String text) {
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
