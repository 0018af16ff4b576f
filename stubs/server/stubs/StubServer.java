/*
 * Stand-in for the servers the app talks to, which can't be had here (see README): the content
 * update service, the web site's files, the ratings service and the telemetry service, on this
 * machine at the address the app's settings name. What it answers is computed from the content
 * folder it is given and from what it is sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * A JUnit rule: the server runs from before a test until after it.
 */
public class StubServer extends ExternalResource {

	public static final int PORT = 18765;
	public static final String ROOT = "http://localhost:" + PORT;

	private static final Pattern VERSION =
			Pattern.compile("key=\"last_content_update_date\"\\s+value=\"(\\d+)\"");

	/** Query parameters of each rating received. */
	public final List<Map<String, String>> ratings = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Method and path of each request for a file, such as "HEAD /files/births.html". */
	public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<String>());
	/** The request URI of each telemetry event received. */
	public final List<String> telemetry = Collections.synchronizedList(new ArrayList<String>());

	private final File content;
	private volatile String updateType = "application/xml";
	private HttpServer server;

	/**
	 * @param content a folder holding manifest.xml, whose last_content_update_date is the version
	 *            on offer, and the files and zip archives changed in that version.
	 */
	public StubServer(File content) {
		this.content = content;
	}

	/** The content type the update service answers with. */
	public void setUpdateContentType(String type) {
		updateType = type;
	}

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange);
			}
		});
		server.createContext("/update", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String since = query(exchange).get("since");
				answer(exchange, 200, updateType, update(since == null ? 0 : Long.parseLong(since)));
			}
		});
		server.createContext("/rating", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ratings.add(query(exchange));
				answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/telemetry", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				telemetry.add(exchange.getRequestURI().toString());
				answer(exchange, 200, "text/plain", new byte[0]);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The update answer: the version on offer, then, when it is newer than since, each file of
	 * the folder (zip files as archives) dated with that version, then the manifest's content.
	 */
	byte[] update(long since) throws IOException {
		String manifest = new String(Files.readAllBytes(new File(content, "manifest.xml").toPath()),
				StandardCharsets.UTF_8);
		Matcher m = VERSION.matcher(manifest);
		if (!m.find()) {
			throw new IOException("manifest.xml names no last_content_update_date");
		}
		long version = Long.parseLong(m.group(1));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<topical>\n");
		xml.append("<setting key=\"last_content_update_date\" value=\"").append(version).append("\" />\n");
		if (since < version) {
			List<String> individual = new ArrayList<String>();
			List<String> archives = new ArrayList<String>();
			String[] names = content.list();
			Arrays.sort(names);
			for (String name : names) {
				if (!"manifest.xml".equals(name)) {
					(name.endsWith(".zip") ? archives : individual).add(name);
				}
			}
			appendUrls(xml, "individual", individual, version);
			appendUrls(xml, "archive", archives, version);
		}
		xml.append(manifest, manifest.indexOf("<manifest>"), manifest.indexOf("</manifest>") + "</manifest>".length());
		xml.append("\n</topical>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void appendUrls(StringBuilder xml, String type, List<String> names, long version) {
		if (!names.isEmpty()) {
			xml.append("<updated_content type=\"").append(type).append("\">\n");
			for (String name : names) {
				xml.append("<url");
				if ("individual".equals(type)) {
					xml.append(" content_id=\"").append(name).append('"');
				}
				xml.append(" last_updated=\"").append(version).append("\" update_immediate=\"Y\">")
						.append(ROOT).append("/files/").append(name).append("</url>\n");
			}
			xml.append("</updated_content>\n");
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		fileRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(content, name);
		if (name.contains("..") || !file.isFile()) {
			answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			answer(exchange, 200, typeOf(name), Files.readAllBytes(file.toPath()));
		}
	}

	private static String typeOf(String name) {
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return "text/html; charset=utf-8";
		} else if (name.endsWith(".zip")) {
			return "application/zip";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".css")) {
			return "text/css";
		}
		return "application/octet-stream";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
