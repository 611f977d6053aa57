package com.talritia.nativejs.module;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talritia.herlock.template.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.NativeCalls;

/** Starts the template app as the engine's jobs find it, and waits for the engine's callbacks. */
public class AppRun {
	public static MainActivity start() throws Exception {
		File mainJs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "njs/main.js");
		mainJs.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(mainJs);
		out.write("var started = true;".getBytes("UTF-8"));
		out.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The number of native calls so far: pass it to waitFor to look only at later ones. */
	public static int mark() {
		return NativeCalls.lines().size();
	}

	/** Runs the main looper until a native call after mark starts with prefix; returns that line. */
	public static String waitFor(int mark, String prefix) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			List<String> lines = NativeCalls.lines();
			for (String line : lines.subList(mark, lines.size())) {
				if (line.startsWith("[native] " + prefix)) {
					return line;
				}
			}
		}
		assertTrue("no native call " + prefix, false);
		return null;
	}
}
