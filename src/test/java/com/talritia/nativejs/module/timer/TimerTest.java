package com.talritia.nativejs.module.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.List;

import standin.NativeCalls;
import standin.Timers;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	/** Runs the main looper until the timer thread has handed its fire to the engine's handler. */
	static List<String> fired(int mark) throws Exception {
		RunningApp.awaitLine(mark, "NJTimer.nativeFireAndGetNextFireTime(", "");
		return RunningApp.since(mark);
	}

	/**
	 * Runs the main looper until the timer thread waits on (or for) its mutex of that name; waiting
	 * on existsMutex, it waits for an update, and an update that comes before it is lost.
	 */
	static void awaitWaiting(NJTimer timer, String mutex) throws Exception {
		Thread thread = (Thread) RunningApp.field(timer, "timerThread");
		int lock = System.identityHashCode(RunningApp.field(thread, mutex));
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			RunningApp.idle();
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
			if (info.getLockInfo() != null && info.getLockInfo().getIdentityHashCode() == lock) {
				return;
			}
		}
	}

	@Test
	public void anUpdateWakesTheTimerThreadWhichFiresOnTheEngineThread() throws Exception {
		NJTimer timer = RunningApp.start().module(NJTimer.class);
		int mark = NativeCalls.lines().size();
		timer.onUpdateTimer_native();
		// The stand-in answers -1 (no timer left): the thread goes back to waiting for the next update.
		assertEquals(List.of("[native] NJTimer.nativeFireAndGetNextFireTime()"), fired(mark));
		mark = NativeCalls.lines().size();
		awaitWaiting(timer, "existsMutex");
		timer.onUpdateTimer_native();
		assertEquals(List.of("[native] NJTimer.nativeFireAndGetNextFireTime()"), fired(mark));
	}

	/**
	 * Runs the engine's thread (the main looper) until a timer fires and returns its due time;
	 * fails if the looper run it fired in ended before that time.
	 */
	static long awaitFire(int mark) throws Exception {
		String line = RunningApp.awaitLine(mark, "NJTimer fires the timer due at ", "");
		long due = Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
		assertTrue("fired before its time", System.currentTimeMillis() >= due);
		return due;
	}

	@Test
	public void anAddedTimerFiresOnceAtItsTime() throws Exception {
		RunningApp app = RunningApp.start();
		NJTimer timer = app.module(NJTimer.class);
		long at = System.currentTimeMillis() + 300;
		Timers.add(app.ptr(timer), at);
		int mark = NativeCalls.lines().size();
		timer.onUpdateTimer_native();
		assertEquals(at, awaitFire(mark));
		awaitWaiting(timer, "existsMutex");
		RunningApp.idle();
		assertEquals(1, RunningApp.since(mark).stream().filter(line -> line.contains("fires the timer")).count());
	}

	@Test
	public void aShorterTimerAddedWhileTheThreadWaitsForALongerOneFiresAtItsTime() throws Exception {
		RunningApp app = RunningApp.start();
		NJTimer timer = app.module(NJTimer.class);
		Timers.add(app.ptr(timer), System.currentTimeMillis() + 2000);
		timer.onUpdateTimer_native();
		awaitWaiting(timer, "timerMutex");
		long at = System.currentTimeMillis() + 200;
		Timers.add(app.ptr(timer), at);
		int mark = NativeCalls.lines().size();
		timer.onUpdateTimer_native();
		assertEquals(at, awaitFire(mark));
		app.njs.reset();
		RunningApp.idle();
	}

	@Test
	public void whilePausedNothingFiresAndResumingShiftsThePendingTimersByThePause() throws Exception {
		RunningApp app = RunningApp.start();
		NJTimer timer = app.module(NJTimer.class);
		app.controller.pause();
		RunningApp.idle();
		int mark = NativeCalls.lines().size();
		long pausedAt = System.currentTimeMillis();
		Timers.add(app.ptr(timer), pausedAt + 100);
		timer.onUpdateTimer_native();
		awaitWaiting(timer, "pauseMutex");
		Thread.sleep(300);
		RunningApp.idle();
		assertEquals(NativeJS.State.PAUSED, app.njs.getState());
		assertTrue(RunningApp.since(mark).toString(), !RunningApp.since(mark).toString().contains("NJTimer"));
		app.controller.resume();
		long due = awaitFire(mark);
		List<String> lines = RunningApp.since(mark);
		long pause = System.currentTimeMillis() - pausedAt;
		String offset = lines.get(lines.indexOf("[native] NJTimer.nativeFireAndGetNextFireTime()") - 1);
		long shift = Long.parseLong(offset.replaceAll("\\D", ""));
		assertTrue(offset, offset.startsWith("[native] NJTimer.nativeOffsetNextFire(") && shift >= 300 && shift <= pause);
		assertEquals(pausedAt + 100 + shift, due);
	}

	@Test
	public void aResumeJustBeforeThePausedThreadWaitsStillWakesIt() throws Exception {
		RunningApp app = RunningApp.start();
		NJTimer timer = app.module(NJTimer.class);
		app.controller.pause();
		RunningApp.idle();
		int mark = NativeCalls.lines().size();
		// Holding pauseMutex stops the thread between its pause check and its wait.
		synchronized (RunningApp.field(RunningApp.field(timer, "timerThread"), "pauseMutex")) {
			timer.onUpdateTimer_native();
			awaitWaiting(timer, "pauseMutex");
			app.controller.resume();
			RunningApp.idle();
		}
		fired(mark);
	}
}
