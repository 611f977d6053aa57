/*
 * Tests WebSocketManager end to end against a Java-WebSocket echo server on a loopback port,
 * reading the engine callbacks from the native-call log. One test walks three sockets. Socket 801
 * opens, exchanges text and is closed by the server. Socket 802 is destroyed from the engine side
 * and must report no close, and socket 803 targets a port with no listener and must report an
 * error.
 */
package com.talritia.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talritia.nativejs.module.RunningApp;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {
	/** Echoes each text message; "bye" makes it close the connection. */
	static class EchoServer extends WebSocketServer {
		EchoServer(int port) {
			// Binds only the loopback address.
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			if (message.equals("bye")) {
				// Close code 1000 is a normal closure, so the client must see a close, not an
				// error.
				conn.close(1000);
			} else {
				conn.send("echo " + message);
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}
	}

	/** A loopback port that nothing listens on. */
	public static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, and closing the socket leaves that port
		// with no listener.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void aSocketOpensExchangesTextAndReportsClosesAndErrors() throws Exception {
		RunningApp.start();
		WebSocketManager manager = WebSocketManager.getInstance();
		int port = freePort();
		EchoServer server = new EchoServer(port);
		server.start();
		try {
			Thread.sleep(200);
			int mark = NativeCalls.lines().size();
			WebSocketManager.NativeWebSocket socket = manager.create_native(801, "ws://127.0.0.1:" + port);
			RunningApp.awaitLine(mark, "WebSocketManager.nativeWebSocket_onOpen(801)", "");
			socket.send("hello");
			assertEquals("[native] WebSocketManager.nativeWebSocket_onMessage(801, \"echo hello\")",
					RunningApp.awaitLine(mark, "WebSocketManager.nativeWebSocket_onMessage(801,", ""));
			socket.send("bye");
			// "bye" makes the server close the connection, which must reach the engine as onClose
			// for 801.
			RunningApp.awaitLine(mark, "WebSocketManager.nativeWebSocket_onClose(801)", "");

			WebSocketManager.NativeWebSocket destroyed = manager.create_native(802, "ws://127.0.0.1:" + port);
			RunningApp.awaitLine(mark, "WebSocketManager.nativeWebSocket_onOpen(802)", "");
			// Waits up to 5000 ms for the destroyed socket's connection to close, then idles so
			// any close callback it posted would already have run.
			manager.destroy_native(802);
			for (long end = System.currentTimeMillis() + 5000; !destroyed.getConnection().isClosed()
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			RunningApp.idle();
			// A socket destroyed from the engine side reports no close.
			assertFalse(String.join("\n", NativeCalls.lines()).contains("onClose(802)"));
		} finally {
			server.stop();
		}
		int mark = NativeCalls.lines().size();
		// The server is stopped and a new free port is used, so the first callback for 803 must be
		// onError.
		manager.create_native(803, "ws://127.0.0.1:" + freePort());
		assertTrue(RunningApp.awaitLine(mark, "WebSocketManager.nativeWebSocket_on", "").startsWith(
				"[native] WebSocketManager.nativeWebSocket_onError(803, "));
	}
}
