/*
 * Tests HttpLoaderManager against a loopback HttpServer whose handler logs each request and
 * answers by path. /fresh gets an Expires header, and /stale gets a Last-Modified header plus a
 * 304 whenever it is revalidated. /empty gets a 204, and any other path gets two cookies, with
 * /missing answered as a 404. Bodies echo the method, the X-Test header and the request body.
 * Loads go through the engine-facing *_native calls, and each result is read by waiting for that
 * loader's callback line in the native-call log after a mark.
 */
package com.talritia.net.http.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talritia.nativejs.module.RunningApp;
import com.talritia.net.websocket.WebSocketManagerTest;
import com.talritia.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderManagerTest {
	HttpServer server;
	String base;
	/** What the server was asked: the path, the method, and the headers the tests look at. */
	final List<String> requests = new ArrayList<String>();
	/**
	 * Loader ids are taken with ++ids, so the first one used is 601.
	 */
	static int ids = 600;
	/** The Last-Modified of the last full /stale response, which the cache revalidates with. */
	volatile String lastModified;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free loopback port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		RunningApp.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		synchronized (requests) {
			requests.add(path + " " + exchange.getRequestMethod() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
					+ " since=" + since);
		}
		// The echo body is built before the path is checked, so every 200 or 404 answer carries
		// it; a GET without X-Test and without a body gives "GET null ".
		String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
				+ new String(exchange.getRequestBody().readAllBytes());
		// Rounds the current time down to a whole hour, so /fresh expires two hours after that
		// boundary and /stale was modified one hour before it.
		long hour = System.currentTimeMillis() / 3600000 * 3600000;
		if (path.equals("/fresh")) {
			exchange.getResponseHeaders().add("Expires", DateUtil.longToRFC1123(hour + 7200000));
		} else if (path.equals("/stale")) {
			exchange.getResponseHeaders().add("Last-Modified", DateUtil.longToRFC1123(hour - 3600000));
			// Any conditional request gets a 304 with no body, so the cache must answer from what
			// it stored.
			if (since != null) {
				exchange.sendResponseHeaders(304, -1);
				exchange.close();
				return;
			}
			// Recorded only for full answers, so the test can check that the revalidation sent
			// back this exact value.
			lastModified = exchange.getResponseHeaders().getFirst("Last-Modified");
		} else if (path.equals("/empty")) {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			return;
		} else {
			exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "theme=dark");
		}
		byte[] bytes = body.getBytes();
		// The length is the echo's byte count; -1 in the 204 and 304 branches means no body at
		// all.
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Loads url as the engine does and returns the line of the loader's last callback. */
	static String load(String method, String url, String[] headers, byte[] body, boolean localFile, String last)
			throws Exception {
		HttpLoaderManager manager = HttpLoaderManager.getInstance();
		int id = ++ids, mark = NativeCalls.lines().size();
		// With localFile true the result arrives as native_onReadyToUseLocalFile, carrying a file
		// path instead of the bytes.
		manager.createLoader_native(id).useLocalFilePath(localFile);
		manager.request_native(id, method, url, true, headers, body);
		// Waits for this loader's callback named by last, matched by name and id after the mark.
		return RunningApp.awaitLine(mark, "HttpNativeLoader." + last + "(" + id + ",", "");
	}

	/** Loads url with GET and returns what the engine got, without the loader's id. */
	static String get(String url) throws Exception {
		String line = load("GET", url, new String[0], null, false, "native_onResponse");
		// Cuts off everything up to the first ", ", which is the loader id, so answers from
		// different loaders can be compared.
		return line.substring(line.indexOf(", ") + 2);
	}

	@Test
	public void aRequestHandsHeadersStatusAndBodyToTheEngineAndKeepsTheCookies() throws Exception {
		int mark = NativeCalls.lines().size();
		String response = load("POST", base + "/echo", new String[] { "X-Test", "yes" }, "sent".getBytes(), false,
				"native_onResponse");
		// ByteBuffer[13] is the byte length of "POST yes sent".
		assertTrue(response, response.endsWith("ByteBuffer[13]\"POST yes sent\")"));
		String headers = RunningApp.awaitLine(mark, "HttpNativeLoader.native_onRecieveHeaders(", "");
		// Header names reach the engine as Set-cookie, and the line ends with the status, 200.
		assertTrue(headers, headers.contains("Set-cookie: session=42; Path=/\r\n") && headers.endsWith(", 200)"));
		assertEquals("ByteBuffer[9]\"GET null \")", get(base + "/echo"));
		// The second request carries both cookies set by the first answer, joined into one Cookie
		// header.
		assertEquals("/echo GET cookie=session=42; theme=dark since=null", requests.get(1));
	}

	@Test
	public void anAnswerWithoutABodyIsAnEmptyResponseAndTheRequestIsSentOnce() throws Exception {
		int mark = NativeCalls.lines().size();
		String response = load("POST", base + "/empty", new String[0], "sent".getBytes(), false, "native_onResponse");
		// A 204 reaches the engine as a response with a null body rather than as an error.
		assertTrue(response, response.endsWith(", null)"));
		String headers = RunningApp.awaitLine(mark, "HttpNativeLoader.native_onRecieveHeaders(", "");
		assertTrue(headers, headers.endsWith(", 204)"));
		assertFalse(RunningApp.since(mark).toString().contains("native_onError"));
		// Only one request reached the server, so the POST was not sent a second time.
		assertEquals(1, requests.size());
	}

	@Test
	public void anErrorStatusGetsItsOwnBodyWhileOtherLoadsRun() throws Exception {
		HttpLoaderManager manager = HttpLoaderManager.getInstance();
		int id = ++ids, mark = NativeCalls.lines().size();
		manager.createLoader_native(id);
		manager.request_native(id, "GET", base + "/missing", true);
		// The UI side runs one task at a time up to the progress just before the body; then every
		// worker that is free takes a load.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time until this loader's progress line appears, sleeping
		// 10 ms whenever the looper is empty and failing after 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; !String.join("\n", NativeCalls.lines().subList(mark,
				NativeCalls.lines().size())).contains("native_onProgress(" + id + ",");) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		// Four more loads are queued while the /missing load stands just before its body, and the
		// 404 body must still arrive with its echo.
		for (int i = 0; i < 4; i++) {
			manager.createLoader_native(++ids);
			manager.request_native(ids, "GET", "data:text/plain;base64,aGk=", true);
		}
		Thread.sleep(500);
		String response = RunningApp.awaitLine(mark, "HttpNativeLoader.native_onResponse(" + id + ",", "");
		assertTrue(response, response.endsWith("ByteBuffer[9]\"GET null \")"));
	}

	@Test
	public void unexpiredResponsesComeFromTheCacheAndExpiredOnesAreRevalidated() throws Exception {
		String fresh = get(base + "/fresh");
		assertEquals(fresh, get(base + "/fresh"));
		// A third /fresh load comes from the cache as a local file holding the body, so the server
		// still counts one request.
		String path = load("GET", base + "/fresh", new String[0], null, true, "native_onReadyToUseLocalFile");
		String file = path.substring(path.indexOf('"') + 1, path.lastIndexOf('"'));
		assertEquals("GET null ", new String(Files.readAllBytes(Paths.get(file))));
		assertEquals(1, requests.size());

		String stale = get(base + "/stale");
		assertEquals(stale, get(base + "/stale"));
		// The second /stale load is revalidated rather than served from the cache, giving three
		// requests in all with the single /fresh one.
		assertEquals(3, requests.size());
		// The revalidation sends back as If-Modified-Since exactly the Last-Modified value of the
		// full answer.
		assertTrue(requests.get(2).endsWith(" since=" + lastModified));
	}

	@Test
	public void failedRequestsReportAnError() throws Exception {
		// No one listens on the free port, so the connection is refused and an error is reported.
		String error = load("GET", "http://127.0.0.1:" + WebSocketManagerTest.freePort() + "/", new String[0], null, false, "native_onError");
		assertTrue(error, error.contains("refused"));
		// A PATCH fails before anything reaches the server, and its error message names the
		// method; requests stays empty for both loads.
		assertTrue(load("PATCH", base + "/echo", new String[0], null, false, "native_onError").contains("PATCH"));
		assertEquals(0, requests.size());
	}

	@Test
	public void assetAndDataUrlsGoThroughTheSameManager() throws Exception {
		assertEquals("ByteBuffer[5]\"hello\")", get("asset://hello.txt"));
		assertEquals("ByteBuffer[2]\"hi\")", get("data:text/plain;base64,aGk="));
		String path = load("GET", "asset://hello.txt", new String[0], null, true, "native_onReadyToUseLocalFile");
		// An asset used as a local file is given as its path under njs/.
		assertTrue(path.endsWith("\"njs/hello.txt\")"));
	}
}
