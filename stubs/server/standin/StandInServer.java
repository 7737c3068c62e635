/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * It answers on 127.0.0.1, port 80 (system property standin.port overrides), for any host name:
 *   /DefaultServerConfig.plist                   the server config, pointing at this server
 *   /transport/v1/...                            the transport API (TransportHandler)
 *   /web/pages.php?loadSection=..&langCode=..    the information pages (PagesHandler)
 *   /mapengine/..., /MapService.php              the map service (MapServiceHandler)
 * Users, stations and domains come from stubs/server/standin-data.csv (system property standin.data overrides);
 * every value is computed from them, the request and the clock (Weather).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
	static final String TRANSPORT_PATH = "/transport/v1";
	static final String WEB_PATH = "/web";
	static final String MAP_PATH = "/mapengine/";

	record Station(String id, String externalId, String name, double lat, double lon, String roadType, boolean offline) {
	}

	record Domain(String id, String name, List<String> surfaceTypes, double lat, double lon) {
	}

	record User(String name, String password, String token, String company, String realName, String country,
			double lat, double lon, List<Station> stations, List<Domain> domains) {
	}

	static final Map<String, User> USERS = new LinkedHashMap<>();

	/* starts the server once per JVM (also across class loaders) and returns */
	public static void ensureStarted() {
		synchronized (System.getProperties()) {
			if (System.getProperty("standin.started") != null) {
				return;
			}
			try {
				start(Integer.getInteger("standin.port", 80));
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server could not start", e);
			}
			System.setProperty("standin.started", "true");
		}
	}

	public static void main(String[] args) throws IOException {
		ensureStarted();
		System.out.println("stand-in server on http://127.0.0.1:" + Integer.getInteger("standin.port", 80) + "/ with users " + USERS.keySet());
	}

	private static void start(int port) throws IOException {
		load(System.getProperty("standin.data", "stubs/server/standin-data.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/DefaultServerConfig.plist", StandInServer::config);
		server.createContext(TRANSPORT_PATH + "/", new TransportHandler());
		server.createContext(WEB_PATH + "/pages.php", new PagesHandler());
		MapServiceHandler map = new MapServiceHandler();
		server.createContext(MAP_PATH, map);
		server.createContext("/MapService.php", map);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(";", -1);
			switch (f[0]) {
			case "user":
				USERS.put(f[1], new User(f[1], f[2], f[3], f[4], f[5], f[6], Double.parseDouble(f[7]), Double.parseDouble(f[8]),
						new ArrayList<>(), new ArrayList<>()));
				break;
			case "station":
				USERS.get(f[1]).stations().add(new Station(f[2], f[3].isEmpty() ? null : f[3], f[4], Double.parseDouble(f[5]),
						Double.parseDouble(f[6]), f[7], f[8].equalsIgnoreCase("OUTDATED")));
				break;
			case "domain":
				User u = USERS.get(f[1]);
				// a domain has no location of its own: it lies near its user's centre
				int h = Math.floorMod(f[2].hashCode(), 100);
				u.domains().add(new Domain(f[2], f[3], List.of(f[4].split(",")), u.lat() + (h % 10 - 5) * 0.01, u.lon() + (h / 10 - 5) * 0.01));
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	static User userWithToken(String token) {
		for (User u : USERS.values()) {
			if (u.token().equals(token)) {
				return u;
			}
		}
		return null;
	}

	/* "http://127.0.0.1:80": the address and port the request came in on */
	static String base(HttpExchange ex) {
		return "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
	}

	static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static void sendStatus(HttpExchange ex, int status) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", status + "\n");
	}

	/* the config plist the app downloads before each login: every key a string pointing at this server */
	private static void config(HttpExchange ex) throws IOException {
		String base = base(ex);
		String[][] keys = { { "TransportAPIServer", base }, { "TransportAPIPath", TRANSPORT_PATH }, { "WebViewServer", base },
				{ "WebViewPath", WEB_PATH }, { "MapEngineServer", base }, { "MapEnginePath", MAP_PATH } };
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n");
		for (String[] kv : keys) {
			sb.append("\t<key>").append(kv[0]).append("</key>\n\t<string>").append(kv[1]).append("</string>\n");
		}
		send(ex, 200, "application/x-plist", sb.append("</dict>\n</plist>\n").toString());
	}
}
