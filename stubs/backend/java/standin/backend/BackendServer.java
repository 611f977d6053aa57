/*
 * Stand-in for the app backend server that com.talritia.mbaas calls at
 * https://api.backend.example/v1/... (not to be had here). It listens on port 443 of this
 * machine's loopback address with the certificate the build makes by keytool; the test JVM's
 * hosts file and trust store (pom.xml) send the client to it. It checks each request's signature
 * with the app's key and secret and keeps users, rankings and push installations in memory.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
	/** Password of the key store the pom's keytool step writes to -Dbackend.standin.keystore. */
	private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

	private final HttpsServer server;
	private final String apiKey;
	private final String secret;

	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, Map<String, JSONObject>> rankings = new HashMap<>();
	private final Map<String, JSONObject> installations = new LinkedHashMap<>();
	private final Map<String, Integer> pushOpens = new HashMap<>();

	private String nextPath;
	private int nextStatus;
	private String nextBody;

	private static final class Answer {
		final int status;
		final Object result;

		Answer(int status, Object result) {
			this.status = status;
			this.result = result;
		}
	}

	/** Starts the server for the app with this key and secret. */
	public static BackendServer start(String apiKey, String secret) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("backend.standin.keystore"))) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return new BackendServer(ssl, apiKey, secret);
	}

	private BackendServer(SSLContext ssl, String apiKey, String secret) throws IOException {
		this.apiKey = apiKey;
		this.secret = secret;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The next request for path gets this status and body instead of its own, as a failing server answers. */
	public synchronized void answerNext(String path, int status, String body) {
		nextPath = path;
		nextStatus = status;
		nextBody = body;
	}

	public synchronized Map<String, JSONObject> installations() {
		return new LinkedHashMap<>(installations);
	}

	public synchronized int opens(String pushId) {
		return pushOpens.getOrDefault(pushId, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		String body;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				if (nextBody != null && path.equals(nextPath)) {
					status = nextStatus;
					body = nextBody;
					nextBody = null;
				} else if (!isSigned(exchange, method, path, request)) {
					status = 401;
					body = new JSONObject().put("error", "invalid signature").toString();
				} else {
					JSONObject params = request.length > 0
							? new JSONObject(new String(request, StandardCharsets.UTF_8)) : new JSONObject();
					Answer answer = answer(method, path, params);
					status = answer.status;
					body = new JSONObject().put(status < 400 || status == 409 ? "result" : "error", answer.result)
							.toString();
				}
			}
		} catch (Exception e) {
			status = 500;
			body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
				+ status + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Authorization is "Herlock <key>:<signature>", the signature the Base64 HMAC-SHA256 with the
	 * secret of the method, Content-MD5, Content-Type, X-HMB-Signature-Method and X-HMB-TimeStamp
	 * headers (a line each) and the path; Content-MD5 must be the Base64 MD5 of the body.
	 */
	private boolean isSigned(HttpExchange exchange, String method, String path, byte[] request) throws Exception {
		String md5 = request.length == 0 ? ""
				: Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(request));
		StringBuilder text = new StringBuilder(method).append('\n');
		for (String name : new String[] { "Content-MD5", "Content-Type", "X-HMB-Signature-Method", "X-HMB-TimeStamp" }) {
			String value = exchange.getRequestHeaders().getFirst(name);
			text.append(value == null ? "" : value).append('\n');
		}
		text.append(path);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String expected = "Herlock " + apiKey + ":"
				+ Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
		String given = exchange.getRequestHeaders().getFirst("Authorization");
		String givenMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
		return given != null && "sha256".equals(exchange.getRequestHeaders().getFirst("X-HMB-Signature-Method"))
				&& md5.equals(givenMd5 == null ? "" : givenMd5)
				&& MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
	}

	private Answer answer(String method, String path, JSONObject params) throws Exception {
		if (!path.startsWith("/v1/")) {
			return new Answer(404, "no such api version");
		}
		String[] p = path.substring(4).split("/");
		String route = method + " " + p[0] + "/" + (p.length - 1);
		switch (route) {
		case "GET ping/0":
			return new Answer(200, "pong");
		case "GET date/0":
			return new Answer(200, new JSONObject().put("date", Instant.now().toString()));
		case "POST installation/0":
			for (JSONObject installation : installations.values()) {
				if (installation.optString("deviceToken").equals(params.optString("deviceToken", null))) {
					return new Answer(409, installation);
				}
			}
			return new Answer(201, put(installations, "installationId", UUID.randomUUID().toString(), params));
		case "PUT installation/1":
			return update(installations, p[1], params);
		case "DELETE installation/1":
			return remove(installations, p[1]);
		case "POST push/2":
			if (!p[2].equals("open")) {
				break;
			}
			pushOpens.merge(p[1], 1, Integer::sum);
			return new Answer(200, new JSONObject().put("pushId", p[1]).put("opened", pushOpens.get(p[1])));
		case "POST ranking/1":
			return addRanking(p[1], params);
		case "GET ranking/1":
			return new Answer(200, new JSONArray(ranked(p[1])));
		case "GET ranking/2":
			JSONObject entry = rankedEntry(p[1], p[2]);
			return entry != null ? new Answer(200, entry) : new Answer(404, "no such member in the ranking");
		case "POST user/0":
			return new Answer(201, put(users, "userId", UUID.randomUUID().toString(), params));
		case "GET user/0":
			return new Answer(200, new JSONArray(users.values()));
		case "GET user/1":
			return users.containsKey(p[1]) ? new Answer(200, users.get(p[1])) : new Answer(404, "no such user");
		case "PUT user/1":
			return update(users, p[1], params);
		case "DELETE user/1":
			return remove(users, p[1]);
		}
		return new Answer(404, "no such api: " + method + " " + path);
	}

	private static JSONObject put(Map<String, JSONObject> store, String idKey, String id, JSONObject params)
			throws Exception {
		JSONObject object = new JSONObject(params.toString()).put(idKey, id);
		store.put(id, object);
		return object;
	}

	private static Answer update(Map<String, JSONObject> store, String id, JSONObject params) throws Exception {
		JSONObject object = store.get(id);
		if (object == null) {
			return new Answer(404, "no such id: " + id);
		}
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			object.put(key, params.get(key));
		}
		return new Answer(200, object);
	}

	private static Answer remove(Map<String, JSONObject> store, String id) {
		JSONObject object = store.remove(id);
		return object == null ? new Answer(404, "no such id: " + id) : new Answer(200, object);
	}

	/** A member's entry keeps the best score sent. */
	private Answer addRanking(String rankingId, JSONObject params) throws Exception {
		String memberId = params.optString("memberId");
		int score;
		try {
			score = Integer.parseInt(params.optString("score"));
		} catch (NumberFormatException e) {
			return new Answer(400, "score is not a number");
		}
		if (memberId.isEmpty()) {
			return new Answer(400, "no memberId");
		}
		Map<String, JSONObject> ranking = rankings.computeIfAbsent(rankingId, id -> new LinkedHashMap<>());
		JSONObject entry = ranking.get(memberId);
		if (entry == null || entry.getInt("score") < score) {
			ranking.put(memberId, new JSONObject().put("memberId", memberId).put("name", params.optString("name"))
					.put("score", score));
		}
		return new Answer(201, rankedEntry(rankingId, memberId));
	}

	private JSONObject rankedEntry(String rankingId, String memberId) throws Exception {
		for (JSONObject entry : ranked(rankingId)) {
			if (entry.getString("memberId").equals(memberId)) {
				return entry;
			}
		}
		return null;
	}

	/** The ranking's entries, best score first, each with its rank (equal scores share one). */
	private List<JSONObject> ranked(String rankingId) throws Exception {
		List<JSONObject> entries = new ArrayList<>();
		for (JSONObject entry : rankings.getOrDefault(rankingId, new HashMap<>()).values()) {
			entries.add(new JSONObject(entry.toString()));
		}
		entries.sort((a, b) -> Integer.compare(b.optInt("score"), a.optInt("score")));
		for (int i = 0; i < entries.size(); i++) {
			int score = entries.get(i).getInt("score");
			int rank = i > 0 && entries.get(i - 1).getInt("score") == score ? entries.get(i - 1).getInt("rank") : i + 1;
			entries.get(i).put("rank", rank);
		}
		return entries;
	}
}
