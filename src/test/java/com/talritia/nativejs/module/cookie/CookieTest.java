package com.talritia.nativejs.module.cookie;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talritia.nativejs.module.RunningApp;
import com.talritia.net.http.loader.HttpLoaderManager;
import com.talritia.net.http.loader.HttpNativeLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CookieTest {
	@Test
	public void getGivesTheCookieAnHttpLoadReceivedForTheUrl() throws Exception {
		// The loader is made once a process and keeps the CookieManager of its time: a fresh one, as
		// when the app's process starts, shares this run's CookieManager.
		Field singleton = HttpLoaderManager.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		NJCookie cookie = RunningApp.start().module(NJCookie.class);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
			// As the engine loads a URL for a script.
			HttpNativeLoader loader = new HttpNativeLoader(1);
			loader.setRequest("GET", url, true, new String[0], null);
			loader.load();
			String got = null;
			for (long end = System.currentTimeMillis() + 10000; got == null && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
				RunningApp.idle();
				got = cookie.get_native(url);
			}
			assertEquals("sid=42", got);
		} finally {
			server.stop(0);
		}
	}
}
