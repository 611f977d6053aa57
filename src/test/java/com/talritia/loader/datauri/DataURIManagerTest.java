package com.talritia.loader.datauri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talritia.nativejs.module.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class DataURIManagerTest {
	@Test
	public void aDataUriLoaderCallsBackOnTheEngineThreadUntilDisposed() throws Exception {
		AppRun.start();
		DataURIManager manager = DataURIManager.getInstance();
		int mark = AppRun.mark();
		manager.createLoader_native(701).load("data:text/plain;base64,aGk=");
		assertEquals("[native] DataURINativeLoader.native_loader_onCallback(701)",
				AppRun.waitFor(mark, "DataURINativeLoader.native_loader_onCallback("));

		DataURINativeLoader disposed = manager.createLoader_native(702);
		disposed.load("data:,x");
		disposed.dispose_native();
		AppRun.idle();
		assertFalse(String.join("\n", NativeCalls.lines()).contains("onCallback(702)"));
	}
}
