/*
 * Checks that assign_native on the location module restarts the engine for a new URL. It must
 * reset, destroy and recreate the JS context, reinstall the module, set the URL, and then run a
 * bootstrap script, in that order, leaving the engine RUNNING.
 */
package com.talritia.nativejs.module.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class NJLocationTest {
	@Test
	public void assignResetsAndRestartsTheEngineThenRunsTheBootstrapForTheNewUrl() throws Exception {
		NativeJS njs = RunningApp.start().njs;
		NJLocation location = (NJLocation) njs.getModuleByName(NJLocation.NAME);
		int mark = NativeCalls.lines().size();

		// The apostrophe tests quoting. The URL goes to the native side inside double quotes, but
		// sits in the script as a single-quoted literal where it must be escaped with a backslash.
		location.assign_native("file://cache/it's.js");
		// Waits for the script execution, which is the last step.
		RunningApp.awaitLine(mark, "NativeJS.nativeExecuteScript(", "");

		List<String> lines = NativeCalls.lines();
		lines = lines.subList(mark, lines.size());
		// Each index is the first match after the mark. A missing call gives -1, which fails the 0
		// <= reset check or breaks the ordering chain.
		int reset = indexOf(lines, "NJLocation.nativeReset(");
		int destroy = indexOf(lines, "NativeJS.nativeDestroyJSContext(");
		int create = indexOf(lines, "NativeJS.nativeCreateJSContext(");
		int install = indexOf(lines, "NJLocation.nativeInstallTo(");
		int url = indexOf(lines, "NJLocation.nativeSetURLInternal(");
		int script = indexOf(lines, "NativeJS.nativeExecuteScript(");
		assertTrue(lines.toString(), 0 <= reset && reset < destroy && destroy < create && create < install
				&& install < url && url < script);
		assertTrue(lines.get(url).contains("\"file://cache/it's.js\""));
		assertTrue(lines.get(script).contains("bootstrap.src = 'file://cache/it\\'s.js'"));
		assertEquals(NativeJS.State.RUNNING, njs.getState());
	}

	private static int indexOf(List<String> lines, String call) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("[native] " + call)) {
				return i;
			}
		}
		return -1;
	}
}
