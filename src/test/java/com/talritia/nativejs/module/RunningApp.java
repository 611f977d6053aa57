package com.talritia.nativejs.module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.NativeJS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;

import standin.NativeCalls;

/**
 * The template app as a phone runs it once its game bundle is in place, and the calls that reached
 * the native stand-in since a mark.
 */
public final class RunningApp {
	public final MainActivity activity;
	public final NativeJS njs;
	private int mark;

	private RunningApp(MainActivity activity, NativeJS njs) {
		this.activity = activity;
		this.njs = njs;
	}

	public static RunningApp start() throws Exception {
		File main = new File(RuntimeEnvironment.getApplication().getCacheDir(), "njs/main.js");
		main.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(main)) {
			out.write("var game = 1;\n");
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field field = MainActivity.class.getDeclaredField("njs");
		field.setAccessible(true);
		RunningApp app = new RunningApp(activity, (NativeJS) field.get(activity));
		idle();
		app.mark();
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The module of this type that MainActivity registered. */
	@SuppressWarnings("unchecked")
	public <T extends NJModule> T module(Class<T> type) throws Exception {
		Field field = NativeJS.class.getDeclaredField("modules");
		field.setAccessible(true);
		for (NJModule module : (List<NJModule>) field.get(njs)) {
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
