package com.talritia.nativejs.module;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.NativeJS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.NativeCalls;

/**
 * The template app as a phone runs it once its game bundle is in place, and the calls that reached
 * the native stand-in since a mark.
 */
public final class RunningApp {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final NativeJS njs;
	private int mark;

	private RunningApp(ActivityController<MainActivity> controller) throws Exception {
		this.controller = controller;
		this.activity = controller.get();
		this.njs = (NativeJS) field(activity, "njs");
	}

	/** Puts cache/njs/main.js in place and starts MainActivity on the intent, as a launch does. */
	public static ActivityController<MainActivity> start(Intent intent) throws Exception {
		File njs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "njs");
		njs.mkdirs();
		new FileOutputStream(new File(njs, "main.js")).close();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Starts the app as the launcher does and marks the native calls so far. */
	public static RunningApp start() throws Exception {
		RunningApp app = new RunningApp(start(new Intent()));
		app.mark();
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The value of a private field, once set (a module's own thread may set it); fails after 10 s. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (field.get(owner) != null) {
				return field.get(owner);
			}
		}
		throw new AssertionError(name + " never set");
	}

	/**
	 * Runs the main looper until a native line after mark (a count of lines taken before, 0 for all)
	 * starts with start and contains text; returns that line, fails after 10 s.
	 */
	public static String awaitLine(int mark, String start, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			List<String> lines = NativeCalls.lines();
			for (String line : lines.subList(mark, lines.size())) {
				if (line.startsWith("[native] " + start) && line.contains(text)) {
					return line;
				}
			}
		}
		fail("no native call " + start + " with " + text);
		return null;
	}

	/** The native lines recorded since mark (a count of lines taken before), without their handles. */
	public static List<String> since(int mark) {
		List<String> lines = NativeCalls.lines();
		List<String> result = new ArrayList<String>();
		for (String line : lines.subList(mark, lines.size())) {
			result.add(line.replaceFirst("\\((\\d+)(, )?", "("));
		}
		return result;
	}

	/** The module of this type that MainActivity registered. */
	@SuppressWarnings("unchecked")
	public <T extends NJModule> T module(Class<T> type) throws Exception {
		for (NJModule module : (List<NJModule>) field(njs, "modules")) {
			if (type.isInstance(module)) {
				return (T) module;
			}
		}
		throw new AssertionError(type.getSimpleName() + " is not registered");
	}

	public int ptr(NJModule module) {
		return module.getNativePtr();
	}

	public void mark() {
		mark = NativeCalls.lines().size();
	}

	/** The native calls since the last mark, each "Class.method(args)", and a new mark. */
	public List<String> calls() {
		List<String> lines = NativeCalls.lines();
		List<String> result = lines.subList(mark, lines.size());
		result.replaceAll(line -> line.substring("[native] ".length()));
		mark = lines.size();
		return result;
	}
}
