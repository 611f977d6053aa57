/*
 * Exercises the devtools module in Robolectric. An inspector WebSocket client connects to the
 * engine's inspector server, messages are checked in both directions, and disposing the server
 * must close the client. A module given a script URL must end start() by executing a script built
 * from that URL. DevToolsView must fill its activity and slide its panel with touches on its
 * handle. Native effects are read from the NativeCalls line log and polled against deadlines,
 * because the server binds and answers on its own thread.
 */
package com.talritia.nativejs.module.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.devtools.inspector.server.WebsocketServer;
import com.talritia.nativejs.module.devtools.view.DevToolsView;
import com.talritia.net.websocket.WebSocketManagerTest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class NJDevToolsTest {
	/**
	 * A small client that queues every text frame it receives and releases a latch on close, so
	 * the test can wait on both with timeouts instead of working inside callbacks.
	 */
	static class Inspector extends WebSocketClient {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final CountDownLatch closed = new CountDownLatch(1);

		Inspector(int port) throws Exception {
			super(new URI("ws://127.0.0.1:" + port));
		}

		@Override public void onOpen(ServerHandshake handshake) {}
		@Override public void onMessage(String message) { received.add(message); }
		@Override public void onClose(int code, String reason, boolean remote) { closed.countDown(); }
		@Override public void onError(Exception ex) {}
	}

	/** The server binds on its own thread: an inspector connects once it listens. */
	static Inspector connect(int port) throws Exception {
		// Tries every 50 ms for up to 5 s. Each attempt builds a new client because a
		// Java-WebSocket client object is meant for one connect. connectBlocking returns false
		// while nothing listens yet.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Inspector inspector = new Inspector(port);
			if (inspector.connectBlocking()) {
				return inspector;
			}
		}
		// Reached only when every attempt within the 5 s was refused.
		throw new AssertionError("nothing listens on port " + port);
	}

	/**
	 * Polls until the log holds at least count lines or 5 s pass, then returns app.calls() in
	 * either case. A timeout therefore shows up as a failed equality in the caller, not here.
	 */
	static List<String> awaitCalls(RunningApp app, int count) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idles on every pass, not once, so work that arrives during polling still gets its
			// turn before the next check.
			RunningApp.idle();
			if (NativeCalls.lines().size() >= count) {
				break;
			}
		}
		return app.calls();
	}

	@Test
	public void theEnginesInspectorServerTakesAClientAndPassesMessagesBothWaysUntilDisposed() throws Exception {
		RunningApp app = RunningApp.start();
		// Starting the app must already have shared the WebsocketServer class with the native
		// side, before any server exists.
		assertTrue(NativeCalls.lines().contains("[native] WebsocketServer.nativeShareClass()"));
		int port = WebSocketManagerTest.freePort();
		// 77 is the handle the server reports back with; it is the first argument of each callback
		// asserted below.
		WebsocketServer server = WebsocketServer.create_native(77, port);
		server.start();
		RunningApp.idle();
		Inspector inspector = connect(port);
		// The bound address must be loopback, so the inspector port is reachable only from the
		// device itself.
		assertTrue(server.getAddress().getAddress().isLoopbackAddress());
		app.mark();
		// The baseline is the current log size plus the two callbacks that one incoming frame
		// should produce.
		int expected = NativeCalls.lines().size() + 2;

		inspector.send("{\"id\":1,\"method\":\"Runtime.enable\"}");
		// One incoming frame yields exactly two calls, in this order: the message with handle 77,
		// then a notification carrying only the handle.
		assertEquals(Arrays.asList("WebsocketServer.nativeWebsocketServer_onMessage(77, \"{\"id\":1,\"method\":\"Runtime.enable\"}\")",
				"WebsocketServer.nativeNotifyRecieveMessage(77)"), awaitCalls(app, expected));
		// In the other direction, text sent by the server must reach the client unchanged within 5
		// s.
		server.send("{\"id\":1,\"result\":{}}");
		assertEquals("{\"id\":1,\"result\":{}}", inspector.received.poll(5, TimeUnit.SECONDS));

		// Disposal must both mark the server dead and close the connection; the latch proves the
		// close reached the client.
		server.dispose();
		RunningApp.idle();
		assertTrue(server.isDead());
		assertTrue(inspector.closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aDevtoolsScriptGivenToTheModuleIsLoadedOnStart() throws Exception {
		NativeJS njs = new NativeJS();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		njs.regigsterModule(new NJDevTools(njs, activity, "http://localhost/devtools.js"));
		njs.start();
		RunningApp.idle();
		// Only the last native call is checked, so the devtools script must be the final thing
		// start() runs.
		String last = NativeCalls.lines().get(NativeCalls.lines().size() - 1);
		assertTrue(last, last.startsWith("[native] NativeJS.nativeExecuteScript(")
				&& last.endsWith(", \"new Script( \"http://localhost/devtools.js\" );\")"));
	}

	@Test
	public void theDevToolsViewPlacedOverAnActivityFillsIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DevToolsView devtools = new DevToolsView(activity);
		activity.addContentView(devtools, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RunningApp.idle();
		// Added at MATCH_PARENT over the content, the view must measure to the decor view's full
		// width once layout has run.
		assertEquals(activity.getWindow().getDecorView().getWidth(), devtools.getWidth());
	}

	/** A touch at x, y of the activity's content (as the window hands it), at time t ms. */
	static boolean touch(View content, int action, float x, float y, long t) {
		// Down time and meta state are 0. The event is recycled right after dispatch, so no
		// handler may keep it.
		MotionEvent event = MotionEvent.obtain(0, t, action, x, y, 0);
		boolean taken = content.dispatchTouchEvent(event);
		event.recycle();
		RunningApp.idle();
		return taken;
	}

	/** Where the view shows once its animation ends: its layout position and the kept shift. */
	static float shownLeft(View view) {
		// A fresh Transformation holds the identity matrix, so a view with no animation yields
		// just its layout left.
		Transformation shift = new Transformation();
		if (view.getAnimation() != null) {
			// Starting the animation at 0 and sampling at its duration gives its end state,
			// whatever the clock reads now.
			view.getAnimation().setStartTime(0);
			view.getAnimation().getTransformation(view.getAnimation().getDuration(), shift);
		}
		float[] matrix = new float[9];
		shift.getMatrix().getValues(matrix);
		// For example, a panel laid out at 0 whose animation ends with a 480 px shift shows at 0 +
		// 480 = 480.
		return view.getLeft() + matrix[Matrix.MTRANS_X];
	}

	@Test
	public void theHandlePullsThePanelInAndAFlickToTheRightSendsItBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DevToolsView devtools = new DevToolsView(activity);
		activity.addContentView(devtools, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RunningApp.idle();
		// Child 0 is the handle and child 1 the panel. Touches go through the parent, as the
		// window hands them, so normal hit testing picks the target.
		View content = (View) devtools.getParent(), handle = devtools.getChildAt(0), panel = devtools.getChildAt(1);
		int width = devtools.getWidth(), x = handle.getLeft() + 1, y = handle.getTop() + 1;
		// At first the panel sits off screen, its left edge at the view's right edge.
		assertEquals(width, panel.getLeft());
		// The hidden panel leaves other touches to the views below.
		assertFalse(touch(content, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The cancel closes the gesture that the unconsumed down began, before a new gesture
		// starts.
		touch(content, MotionEvent.ACTION_CANCEL, 10, 10, 0);

		// Dragging from one pixel inside the handle leftwards by the full width, over 200 ms, must
		// lay the panel out at 0, fully open.
		touch(content, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(content, MotionEvent.ACTION_MOVE, x - width, y, 100);
		touch(content, MotionEvent.ACTION_UP, x - width, y, 200);
		assertEquals(0, panel.getLeft());

		// Next comes a fast swipe to the right near the bottom: 100 px in 30 ms, from x 10 to 110.
		y = devtools.getHeight() - 5;
		touch(content, MotionEvent.ACTION_DOWN, 10, y, 300);
		touch(content, MotionEvent.ACTION_MOVE, 60, y, 310);
		touch(content, MotionEvent.ACTION_MOVE, 110, y, 320);
		touch(content, MotionEvent.ACTION_UP, 110, y, 330);
		// This is checked with shownLeft rather than getLeft, because the return can be an
		// animation whose end shift carries the panel back to width.
		assertEquals(width, shownLeft(panel), 0);
		// A later pull of the handle, where it shows, moves the panel from where it shows.
		x = (int) shownLeft(handle) + 1;
		touch(content, MotionEvent.ACTION_DOWN, x, handle.getTop() + 1, 400);
		touch(content, MotionEvent.ACTION_MOVE, x - 10, handle.getTop() + 1, 500);
		// A 10 px drag moves the panel to width - 10 and the handle to just left of it, so the two
		// move together. For example, width 480 and a 40 px handle give 470 and 430.
		assertEquals(width - 10, shownLeft(panel), 0);
		assertEquals(width - 10 - handle.getWidth(), shownLeft(handle), 0);
	}
}
