/*
 * Checks the NativeJS lifecycle. evaluateScript on an unstarted instance starts the engine, and
 * both scripts share one context, so the second sees x. After the main looper idles, the results
 * are 42 (20 + 22) and 40 (x * 2 with x still 20), in submission order. After destroy then reset,
 * only one nativeDestroyJSContext call is recorded while the looper runs, counted from a mark
 * taken before idling.
 */
package com.talritia.nativejs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class NativeJSTest {
	@Test
	public void evaluateScriptStartsTheEngineAndHandsTheResultToTheCallback() {
		NativeJS njs = new NativeJS();
		final List<String> results = new ArrayList<String>();
		njs.evaluateScript("var x = 20; x + 22", new NativeJS.EvaluateJSCallback() {
			@Override
			public void onComplete(String result) {
				results.add(result);
			}
		});
		njs.evaluateScript("x * 2", new NativeJS.EvaluateJSCallback() {
			@Override
			public void onComplete(String result) {
				results.add(result);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NativeJS.State.RUNNING, njs.getState());
		assertEquals("[42, 40]", results.toString());
	}

	@Test
	public void resetAfterDestroyFreesTheContextNoSecondTime() {
		NativeJS njs = new NativeJS();
		njs.start();
		njs.destroy();
		njs.reset();
		int mark = NativeCalls.lines().size();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, NativeCalls.lines().subList(mark, NativeCalls.lines().size()).stream()
				.filter(line -> line.startsWith("[native] NativeJS.nativeDestroyJSContext(")).count());
	}
}
