/*
 * Stand-in for the servers the app talks to, which can't be had here (see README): the content
 * update service, the web site's files, the ratings service, the telemetry service and the
 * Twitter API, on this machine at the address the app's settings name (twitter4j is pointed at it
 * through its own configuration properties, set here). What it answers is computed from the
 * content folder it is given and from what it is sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.twitter.Validator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

	static {
		String twitter = ROOT + "/twitter/";
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
	}

	/** The Twitter user the stand-in signs everyone in as. */
	public static final String SCREEN_NAME = "faststats_reader";

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private static final Pattern VERSION =
			Pattern.compile("key=\"last_content_update_date\"\\s+value=\"(\\d+)\"");

	/** Query parameters of each rating received. */
	public final List<Map<String, String>> ratings = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Method and path of each request for a file, such as "HEAD /files/births.html". */
	public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<String>());
	/** The text of each tweet posted. */
	public final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
	/** How often a request token was exchanged for an access token. */
	public volatile int accessTokenExchanges;
	/** The request URI of each telemetry event received. */
	public final List<String> telemetry = Collections.synchronizedList(new ArrayList<String>());

	private volatile File content;
	/** Request token to its verifier, once the user has signed in; null before. */
	private final Map<String, String> requestTokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final List<String> accessTokens = Collections.synchronizedList(new ArrayList<String>());
	private volatile String updateType = "application/xml";
	private HttpServer server;

	/**
	 * @param content a folder holding manifest.xml, whose last_content_update_date is the version
	 *            on offer, and the files and zip archives changed in that version.
	 */
	public StubServer(File content) {
		this.content = content;
	}

	/** The content folder the update service and the web site answer from. */
	public void setContent(File content) {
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
		server.createContext("/twitter/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				twitter(exchange);
			}
		});
		server.start();
	}

	/**
	 * The OAuth dance and the two API calls the app makes. Signatures are not checked; tokens,
	 * verifiers and the 140 character limit are.
	 */
	private void twitter(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
		Map<String, String> oauth = oauth(exchange);
		String token = oauth.get("oauth_token");
		if ("oauth/request_token".equals(path)) {
			// Request tokens are numbered rt1, rt2 and so on, where Twitter hands out random ones.
			String requestToken = "rt" + (requestTokens.size() + 1);
			requestTokens.put(requestToken, null);
			text(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=s" + requestToken
					+ "&oauth_callback_confirmed=true");
		} else if ("oauth/authenticate".equals(path)) {
			// The stand-in user is signed in already and approves at once.
			String requestToken = query(exchange).get("oauth_token");
			if (!requestTokens.containsKey(requestToken)) {
				text(exchange, 404, "Unknown request token");
			} else {
				String verifier = "v" + requestToken;
				requestTokens.put(requestToken, verifier);
				exchange.getResponseHeaders().set("Connection", "close");
				exchange.getResponseHeaders().set("Location",
						"cdcmobile://twitter?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		} else if ("oauth/access_token".equals(path)) {
			// twitter4j sends the verifier in the form body.
			String verifier = form(exchange).get("oauth_verifier");
			if (verifier == null || !verifier.equals(requestTokens.remove(token))) {
				text(exchange, 401, "Invalid request token or verifier");
			} else {
				accessTokenExchanges++;
				String accessToken = "at" + accessTokenExchanges;
				accessTokens.add(accessToken);
				text(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=s" + accessToken
						+ "&user_id=1&screen_name=" + SCREEN_NAME);
			}
		} else if (!accessTokens.contains(token)) {
			text(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
		} else if ("1.1/account/verify_credentials.json".equals(path)) {
			answer(exchange, 200, "application/json", user().getBytes(StandardCharsets.UTF_8));
		} else if ("1.1/statuses/update.json".equals(path)) {
			String status = form(exchange).get("status");
			if (status == null || 140 < new Validator().getTweetLength(status)) {
				answer(exchange, 403, "application/json",
						"{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}".getBytes(StandardCharsets.UTF_8));
			} else {
				tweets.add(status);
				String json = "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size() + "\",\"text\":\""
						+ status.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"user\":" + user() + "}";
				answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			text(exchange, 404, "Not found");
		}
	}

	private static String user() {
		return "{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"" + SCREEN_NAME + "\",\"name\":\"FastStats reader\"}";
	}

	/** The parameters of the request's OAuth Authorization header. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return parameters(body);
	}

	private static void text(HttpExchange exchange, int code, String body) throws IOException {
		answer(exchange, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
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
		return parameters(exchange.getRequestURI().getRawQuery());
	}

	private static Map<String, String> parameters(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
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
		// No connection outlives the server, which tests start and stop on the same port.
		exchange.getResponseHeaders().set("Connection", "close");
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
