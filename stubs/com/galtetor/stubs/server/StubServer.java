package com.galtetor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the outside servers that the app and its SDK post to, which can't be had here: one
 * HTTPS server on 127.0.0.1:443, whose certificate is the JVM's default key (the one the build
 * makes with keytool). The host names the code uses resolve here through stubs/hosts.
 * <ul>
 * <li>/requests/mobile_api/create.json: the help desk. It takes the form fields description,
 * email, subject and set_tags, keeps each request, and answers with it as JSON; a request without
 * description or email is refused with 422.</li>
 * <li>/config: the experiments' config server. It serves the JSON it was last given.</li>
 * <li>/route/: the account and billing server, {@link AccountServer}.</li>
 * <li>/log: the payment transaction log endpoint. It keeps each posted form (log and token) and
 * answers 200.</li>
 * </ul>
 */
public class StubServer {
	public static final String CONFIG_PATH = "/config";

	private final HttpsServer mServer;
	private volatile String mConfig = "{}";
	/** The help desk requests received, each with its form fields and the Host it was sent to. */
	public final List<Map<String, String>> supportRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final AccountServer accounts = new AccountServer();
	/** The transaction logs posted to /log. */
	public final List<Map<String, String>> transactionLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public StubServer() throws IOException {
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		try {
			mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		mServer.createContext("/requests/mobile_api/create.json", this::createSupportRequest);
		mServer.createContext(CONFIG_PATH, exchange -> respond(exchange, 200, mConfig));
		mServer.createContext("/route/", accounts);
		mServer.createContext("/log", exchange -> {
			transactionLogs.add(readForm(exchange));
			respond(exchange, 200, "{}");
		});
	}

	public StubServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public void setConfig(String json) {
		mConfig = json;
	}

	private void createSupportRequest(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		if (isEmpty(form.get("description")) || isEmpty(form.get("email"))) {
			respond(exchange, 422, new JSONObject(Collections.singletonMap("error", "description and email are required")).toString());
			return;
		}
		form.put("host", exchange.getRequestHeaders().getFirst("Host"));
		supportRequests.add(form);
		respond(exchange, 200, new JSONObject(Collections.singletonMap("request", new JSONObject(form))).toString());
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/** The fields of a form-encoded request body, or of the query string when there is no body. */
	static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		if (body.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
			body = exchange.getRequestURI().getRawQuery();
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
