package com.talritia.nativejs.module;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.NativeJS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import standin.NativeCalls;

/**
 * For the tests of the service modules: starts the template app with its game bundle in place,
 * finds the modules MainActivity registered, and waits for what reaches the native stand-in.
 */
public final class ServiceModulesApp {
	private ServiceModulesApp() {}

	public static ActivityController<MainActivity> start() throws Exception {
		File mainJs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "njs/main.js");
		mainJs.getParentFile().mkdirs();
		Files.write(mainJs.toPath(), "var started = true;".getBytes("UTF-8"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	@SuppressWarnings("unchecked")
	public static <T extends NJModule> T module(MainActivity activity, Class<T> type) throws Exception {
		Field njs = MainActivity.class.getDeclaredField("njs");
		njs.setAccessible(true);
		Field modules = NativeJS.class.getDeclaredField("modules");
		modules.setAccessible(true);
		for (NJModule module : (List<NJModule>) modules.get(njs.get(activity))) {
			if (type.isInstance(module)) return (T) module;
		}
		throw new AssertionError(type.getSimpleName() + " is not registered");
	}

	/** The named field of owner, once a module's own thread has set it; fails after 10 s. */
	public static Object awaitField(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (field.get(owner) != null) return field.get(owner);
		}
		throw new AssertionError(name + " never set");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a native line starts with start and contains text; fails after 10 s. */
	public static String awaitLine(String start, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			for (String line : NativeCalls.lines()) {
				if (line.startsWith("[native] " + start + "(") && line.contains(text)) return line;
			}
		}
		fail("no " + start + " call with " + text);
		return null;
	}
}
