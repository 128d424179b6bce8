package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the two servers of the library's maker that the code names by placeholder hosts
 * (a game's servers, not rebuilt), run as one plain HTTP server on this machine's loopback address.
 * <ul>
 * <li>The SuperSonic reward server (rewards.publisher.example): keeps, per user and application,
 * the coins that the ad network credited (credit) and that are not claimed yet. check.php?user=&amp;app=
 * answers them as "coins@issued"; claim.php?user=&amp;app=&amp;issued= marks the coins of that
 * answer claimed and answers "ok". It knows an application's ad network key by addApplication.</li>
 * <li>The more-games catalog (catalog.example): &lt;platform&gt;.zip is the folder
 * stubs/example/catalog zipped when asked, &lt;platform&gt;.md5 that zip's MD5.</li>
 * </ul>
 * The host's part (the start, the tests) calls start(); it also installs, once per JVM, a handler
 * for https URLs that sends the two placeholder hosts to the port in the system property
 * PORT_PROPERTY and every other host to the JVM's own handler. The library's code is unchanged.
 */
public final class PublisherServer {

	public static final String REWARDS_HOST = "rewards.publisher.example";
	public static final String CATALOG_HOST = "catalog.example";
	/** The setting that points the placeholder hosts at this machine: the stand-in's port. */
	public static final String PORT_PROPERTY = "publisher.server.port";

	private static final File CATALOG = new File("stubs/example/catalog");

	private static final Map<String, String> applications = new HashMap<String, String>();
	private static final Map<String, Integer> unclaimed = new HashMap<String, Integer>();
	private static final Map<String, Integer> answered = new HashMap<String, Integer>();
	private static int issues;
	private static HttpServer server;

	/** The maker's server learns which application an ad network key belongs to. */
	public static synchronized void addApplication(String applicationKey, String applicationName) {
		applications.put(applicationKey, applicationName);
	}

	/** The ad network tells the reward server that a user earned coins in an application. */
	public static synchronized void credit(String applicationKey, String userId, int coins) {
		String application = applications.get(applicationKey);
		if (application != null)
			unclaimed.merge(userId + "&" + application, coins, Integer::sum);
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/" + REWARDS_HOST + "/", PublisherServer::rewards);
		server.createContext("/" + CATALOG_HOST + "/", PublisherServer::catalog);
		server.start();
		if (System.getProperty(PORT_PROPERTY) == null) {
			final URL jvmHandler = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (!url.getHost().equals(REWARDS_HOST) && !url.getHost().equals(CATALOG_HOST))
						return new URL(jvmHandler, url.toExternalForm()).openConnection();
					return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
							Integer.parseInt(System.getProperty(PORT_PROPERTY)), "/" + url.getHost() + url.getFile()).openConnection();
				}
			});
		}
		System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
	}

	private static void rewards(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String account = query.get("user") + "&" + query.get("app");
		String claim = account + "@" + query.get("issued");
		String path = exchange.getRequestURI().getPath();
		String answer;
		synchronized (PublisherServer.class) {
			if (path.endsWith("/check.php")) {
				int coins = unclaimed.getOrDefault(account, 0);
				String issued = String.valueOf(++issues);
				if (coins > 0)
					answered.put(account + "@" + issued, coins);
				answer = coins + "@" + issued;
			} else if (path.endsWith("/claim.php") && answered.containsKey(claim)) {
				unclaimed.merge(account, -answered.remove(claim), Integer::sum);
				answer = "ok";
			} else
				answer = "unknown request";
		}
		send(exchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void catalog(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] zip = path.endsWith(".zip") || path.endsWith(".md5") ? zipCatalog() : null;
		if (zip != null && path.endsWith(".md5"))
			zip = md5(zip).getBytes(StandardCharsets.UTF_8);
		send(exchange, zip);
	}

	/** The catalog folder's files, each with its own time, so that the zip and its MD5 agree. */
	private static byte[] zipCatalog() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		File[] files = CATALOG.listFiles();
		Arrays.sort(files);
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : files) {
				ZipEntry entry = new ZipEntry(file.getName());
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Answers the body, or 404 for none. */
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}
}
