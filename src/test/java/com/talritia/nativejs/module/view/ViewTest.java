/*
 * Tests the GL view and its NJView module by calling the renderer callbacks and the touch handler
 * directly, then reading the native-call log. Drawing a frame takes two threads: onDrawFrame runs
 * on its own thread and waits for work handed to the main looper. drawFrame therefore keeps idling
 * that looper until the frame's thread ends, and a paused view must let a frame end without the
 * looper at all. Each test takes the log's size as a mark first and compares only the lines
 * written after it.
 */
package com.talritia.nativejs.module.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.NativeCalls;

/**
 * Robolectric never hands GLSurfaceView a surface, so the renderer methods are called here as the
 * GL thread would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	/**
	 * A GL10 proxy: each call on it does nothing and returns null.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);

	/** Draws one frame on a thread of its own while the main looper runs the other half of the handshake. */
	static void drawFrame(NJGL2View view) throws Exception {
		Thread glThread = new Thread(() -> view.onDrawFrame(GL));
		glThread.start();
		// Polls for up to 5000 ms, idling the main looper every 5 ms so the main-thread half of
		// the frame can run while the GL thread waits for it.
		for (long end = System.currentTimeMillis() + 5000; glThread.isAlive() && System.currentTimeMillis() < end;) {
			RunningApp.idle();
			Thread.sleep(5);
		}
		// One last idle runs whatever the frame posted just before its thread ended.
		RunningApp.idle();
		// Fails if the frame was still running when the 5000 ms ran out.
		assertFalse(glThread.isAlive());
	}

	@Test
	public void surfaceFramesOrientationAndSizesReachTheEngine() throws Exception {
		ActivityController<MainActivity> controller = RunningApp.start(new Intent());
		MainActivity activity = controller.get();
		NJGL2View view = activity.getView();
		// Lines logged before this mark belong to the app's start and are left out of the
		// comparison.
		int mark = NativeCalls.lines().size();
		view.onSurfaceCreated(GL, null);
		view.onSurfaceChanged(GL, 640, 480);
		RunningApp.idle();
		drawFrame(view);
		// The display rotated to ROTATION_270 together with a landscape configuration change
		// reaches the engine as nativeNotifyOrientationChange(-90), the last expected line.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// Paused, a frame draws nothing and does not wait for the main thread.
		controller.pause();
		RunningApp.idle();
		// This frame must end without prepare, render or draw-frame lines, so the expected list
		// stops at the orientation change.
		drawFrame(view);
		List<String> viewLines = new ArrayList<String>();
		// Keeps only NJView lines, dropping anything else logged since the mark.
		for (String line : RunningApp.since(mark)) {
			if (line.contains("NJView.")) {
				viewLines.add(line);
			}
		}
		assertEquals(List.of("[native] NJView.nativeInitialize()", "[native] NJView.nativeNotifyResize(640, 480)",
				"[native] NJView.nativePrepare()", "[native] NJView.nativeRender()", "[native] NJView.nativeNotifyDrawFrame()",
				"[native] NJView.nativeNotifyOrientationChange(-90)"), viewLines);

		NJView module = view.getModule();
		// The orientation type is passed straight through as the activity's requested orientation.
		module.setOrientationType_native(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, module.getScreenWidth_native());
		assertEquals(metrics.heightPixels, module.getScreenHeight_native());
		Rect window = new Rect();
		view.getWindowVisibleDisplayFrame(window);
		// Rect takes right and bottom, so the module's width and height are added to its left and
		// top to rebuild the same rectangle.
		assertEquals(window, new Rect(module.getWindowLeft_native(), module.getWindowTop_native(),
				module.getWindowLeft_native() + module.getWindowWidth_native(), module.getWindowTop_native() + module.getWindowHeight_native()));
		Rect global = new Rect();
		assertTrue(view.getGlobalVisibleRect(global));
		assertEquals(global, new Rect(module.getViewLeft_native(), module.getViewTop_native(),
				module.getViewLeft_native() + module.getViewWidth_native(), module.getViewTop_native() + module.getViewHeight_native()));
	}

	@Test
	public void aFrameWaitingForTheMutexWhileTheViewPausesEndsWithoutTheMainThread() throws Exception {
		NJGL2View view = RunningApp.start(new Intent()).get().getView();
		Thread glThread = new Thread(() -> view.onDrawFrame(GL));
		// Holding the module's main-thread mutex makes the frame's thread block on it; the loop
		// waits up to 5000 ms for BLOCKED so that the pause lands mid-frame.
		synchronized (view.getModule().getMainThreadMutex()) {
			glThread.start();
			for (long end = System.currentTimeMillis() + 5000; glThread.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end;) {
				Thread.sleep(5);
			}
			// onPause runs while the frame still waits for the mutex, which is released only after
			// onPause returns.
			view.onPause();
		}
		// On a device GLSurfaceView.onPause waits for this frame while the main thread runs nothing.
		glThread.join(5000);
		// Nothing idles the main looper here, so the frame must have ended on its own after the
		// pause.
		assertFalse(glThread.isAlive());
	}

	/**
	 * Builds an event with one pointer for each x, y pair; ids start at 7, so two pairs give
	 * pointers 7 and 8, as the expected arrays show.
	 */
	static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 7 + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesArePackedFiveFloatsAPointerWithTheChangedOneMarked() throws Exception {
		NJGL2View view = RunningApp.start(new Intent()).get().getView();
		int mark = NativeCalls.lines().size();
		// The pointer index sits in the action's bits from ACTION_POINTER_INDEX_SHIFT up, so this
		// selects index 1, the second pointer, as the one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20)));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// Pointer index 1 lifts: both pointers are sent with type 3, and only pointer 8 has
		// isActive set to 0.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 11, 21));
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 11, 21));
		// (type, [id, x, y, isNew, isActive] a pointer); type 1 start, 2 move, 3 end, 0 otherwise.
		assertEquals(List.of("[native] NJView.nativeNotifyTouch(1, [7, 10, 20, 1, 1])",
				"[native] NJView.nativeNotifyTouch(1, [7, 10, 20, 0, 1, 8, 30, 40, 1, 1])",
				"[native] NJView.nativeNotifyTouch(2, [7, 11, 21, 1, 1, 8, 31, 41, 1, 1])",
				"[native] NJView.nativeNotifyTouch(3, [7, 11, 21, 0, 1, 8, 31, 41, 1, 0])",
				"[native] NJView.nativeNotifyTouch(3, [7, 11, 21, 1, 0])",
				"[native] NJView.nativeNotifyTouch(0, [7, 11, 21, 0, 1])"), RunningApp.since(mark));
	}
}
