/*
 * Drives DataURIManager inside the running template app. A loader created with a handle reports
 * its load through a native callback that carries that handle. A loader disposed before the main
 * looper runs reports nothing.
 */
package com.talritia.loader.datauri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class DataURIManagerTest {
	@Test
	public void aDataUriLoaderCallsBackOnTheEngineThreadUntilDisposed() throws Exception {
		RunningApp.start();
		DataURIManager manager = DataURIManager.getInstance();
		int mark = NativeCalls.lines().size();
		manager.createLoader_native(701).load("data:text/plain;base64,aGk=");
		assertEquals("[native] DataURINativeLoader.native_loader_onCallback(701)",
				RunningApp.awaitLine(mark, "DataURINativeLoader.native_loader_onCallback(", ""));

		DataURINativeLoader disposed = manager.createLoader_native(702);
		disposed.load("data:,x");
		disposed.dispose_native();
		// Running the looper lets any pending callback for 702 be recorded, so the absence check
		// below means something.
		RunningApp.idle();
		assertFalse(String.join("\n", NativeCalls.lines()).contains("onCallback(702)"));
	}
}
