// Stand-in for the game server, the platform's purchase API and the CN update-check server: one
// small HTTP server on 127.0.0.1:18080 that issues tokens, sessions and transaction ids, serves game
// pages, an update .apk and an icon, and records every request for the tests. Purchases answer
// unpaid unless a test sets another status.
package com.ralnevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class GameServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";
	// Robolectric loads this class once per sandbox: the state lives in JDK types kept in the
	// system properties, so every copy of the class sees the one server.
	private static final String STATE = "com.ralnevan.stubs.GameServer.state";
	private static GameServer sInstance;
	private final Map<String, Object> state;

	public static class Request {
		public final String method, path, query, body;

		Request(String[] r) {
			method = r[0];
			path = r[1];
			query = r[2];
			body = r[3];
		}

		@Override
		public String toString() {
			return method + " " + path + "?" + query + " " + body;
		}
	}

	public static synchronized GameServer start() {
		if (sInstance == null) {
			sInstance = new GameServer();
		}
		return sInstance;
	}

	@SuppressWarnings("unchecked")
	private GameServer() {
		synchronized (System.getProperties()) {
			Map<String, Object> s = (Map<String, Object>) System.getProperties().get(STATE);
			state = s != null ? s : new ConcurrentHashMap<String, Object>();
			if (s == null) {
				state.put("status", 100);
				state.put("version", "1.0");
				state.put("force", 0);
				state.put("down", false);
				state.put("delay", 0L);
				state.put("page", "");
				state.put("seq", new AtomicInteger());
				state.put("issued", ConcurrentHashMap.newKeySet());
				state.put("requests", Collections.synchronizedList(new ArrayList<String[]>()));
				try {
					HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
					server.createContext("/", this::handle);
					server.setExecutor(Executors.newCachedThreadPool());
					server.start();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				System.getProperties().put(STATE, state);
			}
		}
	}

	public void setPurchaseStatus(int status) {
		state.put("status", status);
	}

	public void setOfferedVersion(String version) {
		state.put("version", version);
	}

	public void setForceFlag(int flag) {
		state.put("force", flag);
	}

	/** While down, every request is answered 503. */
	public void setDown(boolean down) {
		state.put("down", down);
	}

	/** Each answer waits this long first. */
	public void setDelay(long millis) {
		state.put("delay", millis);
	}

	/** While set, the API at this path answers with a page in place of its JSON ("" for none). */
	public void setPageAnswer(String path) {
		state.put("page", path);
	}

	public List<Request> requests() {
		List<Request> list = new ArrayList<Request>();
		synchronized (rawRequests()) {
			for (String[] r : rawRequests()) {
				list.add(new Request(r));
			}
		}
		return list;
	}

	public void clearRequests() {
		rawRequests().clear();
	}

	public Request last(String pathPrefix) {
		List<Request> list = requests();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).path.startsWith(pathPrefix)) {
				return list.get(i);
			}
		}
		return null;
	}

	public String apkMd5() {
		return md5(apk((String) state.get("version")));
	}

	@SuppressWarnings("unchecked")
	private List<String[]> rawRequests() {
		return (List<String[]>) state.get("requests");
	}

	@SuppressWarnings("unchecked")
	private String issue(String prefix) {
		String id = prefix + ((AtomicInteger) state.get("seq")).incrementAndGet();
		((Set<String>) state.get("issued")).add(id);
		return id;
	}

	@SuppressWarnings("unchecked")
	private boolean issued(String id) {
		return id != null && ((Set<String>) state.get("issued")).contains(id);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		rawRequests().add(new String[] { ex.getRequestMethod(), path, query, body });
		Map<String, String> p = params(query + "&" + body);
		String version = (String) state.get("version");
		try {
			Thread.sleep((Long) state.get("delay"));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if ((Boolean) state.get("down")) {
			send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(state.get("page"))) {
			send(ex, 200, "text/html; charset=utf-8", "<html><body>maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/_request_token")) {
			json(ex, 200, "{\"oauth_token\":\"" + issue("token") + "\"}");
		} else if (path.equals("/_session")) {
			if (issued(p.get("oauth_token")) && p.get("verifier") != null && p.get("verifier").length() > 0) {
				json(ex, 200, "{\"session_id\":\"" + issue("session") + "\"}");
			} else {
				json(ex, 401, "{\"error\":\"invalid token or verifier\"}");
			}
		} else if (path.equals("/_create_transaction")) {
			json(ex, 200, "{\"success\":true,\"transactionId\":\"" + issue("tx") + "\"}");
		} else if (path.startsWith("/_close_transaction")) {
			String id = path.startsWith("/_close_transaction/") ? path.substring(20) : p.get("transactionId");
			if (issued(id) && id.startsWith("tx")) {
				json(ex, 200, "{\"success\":true}");
			} else {
				json(ex, 200, "{\"success\":false,\"errorCode\":404,\"errorMessage\":\"unknown transaction " + id + "\"}");
			}
		} else if (path.equals("/_api_currency_purchase")) {
			// The posted receipt and its signature are never read here: every purchase post gets
			// the same answer, whatever it carries. The platform's purchase API, as Security
			// describes it, checks the signature of the receipt it is sent.
			json(ex, 200, "{\"status\":" + state.get("status") + "}");
		} else if (path.equals("/_chk_app_update")) {
			if (compareVersions(p.get("version"), version) < 0) {
				json(ex, 200, "{\"update\":1,\"force_flag\":" + state.get("force") + ",\"update_infor\":{\"release_note\":\"version "
						+ version + "\",\"version\":\"" + version + "\",\"dl_url\":\"" + BASE + "game-" + version + ".apk\",\"md5\":\"" + apkMd5() + "\"}}");
			} else {
				json(ex, 200, "{\"update\":0,\"force_flag\":0}");
			}
		} else if (path.equals("/game-" + version + ".apk")) {
			send(ex, 200, "application/vnd.android.package-archive", apk(version));
		} else if (path.endsWith(".png")) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 48; x++) {
					image.setRGB(x, y, Color.ORANGE.getRGB());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		} else if (path.endsWith(".apk")) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + path + "</title></head><body><h1>" + path
					+ "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static int compareVersions(String a, String b) {
		String[] x = (a == null ? "" : a).split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
	}

	/**
	 * The update package is 32 KiB of bytes from a Random seeded with the version string's hash,
	 * so it is not an installable APK. The same version always gives the same bytes, which is why
	 * the md5 in the update-check answer matches the file that is downloaded afterwards.
	 */
	private static byte[] apk(String version) {
		byte[] bytes = new byte[32 * 1024];
		new Random(version.hashCode()).nextBytes(bytes);
		return bytes;
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void json(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
