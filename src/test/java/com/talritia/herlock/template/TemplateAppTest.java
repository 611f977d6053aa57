package com.talritia.herlock.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.NativeCalls;

/**
 * Starts the template app as a phone does on a fresh install: the launcher MainActivity finds no
 * game bundle and opens SplashActivity, which unpacks assets.zip and opens MainActivity again,
 * which starts the engine and loads file://cache/main.js.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateAppTest {
	static final String[] MODULES = { "NJCommon", "NJScript", "NJConsole", "NJTimer", "NJApp", "NJLocation",
			"NJView", "NJXhr", "NJSound", "NJSocket", "NJFile", "NJStorage", "NJNativeUI", "NJLocalNotification",
			"NJGoogleAnalytics", "NJSensor", "NJCookie", "NJSocial", "NJPush", "NJBilling", "NJWebview", "NJVideo", "NJCamera",
			"NJMediaAssets", "NJDevTools" };

	@Test
	public void freshInstallUnpacksTheBundleThenStartsTheEngineOnMainJs() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		File mainJs = new File(splash.getCacheDir(), "njs/main.js");
		for (long end = System.currentTimeMillis() + 10000; !mainJs.isFile() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Intent mainIntent = null;
		for (long end = System.currentTimeMillis() + 10000; mainIntent == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			mainIntent = shadowOf(splash).getNextStartedActivity();
		}
		assertTrue(mainJs.isFile());
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
		RunningApp.idle();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(NativeJS.State.RUNNING, ((NativeJS) RunningApp.field(main, "njs")).getState());
		List<String> lines = NativeCalls.lines();
		for (String module : MODULES) {
			assertTrue(module + " installed", lines.stream().anyMatch(l -> l.startsWith("[native] " + module + ".nativeInstallTo(")));
		}
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("[native] NativeJS.nativeExecuteScript(")
				&& l.contains("location.href = \"file://cache/main.js\"")));
	}

	@Test
	public void anUpdateInstallsChangedAssetsOfTheSameSize() throws Exception {
		File mainJs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "njs/main.js");
		File apk = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
		long built = apk.lastModified();
		unpack();
		byte[] bundled = Files.readAllBytes(mainJs.toPath());
		Files.write(mainJs.toPath(), new byte[bundled.length]);
		try {
			// An update: the package is newer, and the installed main.js differs in content only.
			apk.setLastModified(built + 60000);
			unpack();
		} finally {
			apk.setLastModified(built);
		}
		assertArrayEquals(bundled, Files.readAllBytes(mainJs.toPath()));
	}

	/** Opens SplashActivity and waits until it opens MainActivity, which it does once it has unpacked. */
	static void unpack() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (long end = System.currentTimeMillis() + 10000; shadowOf(splash).getNextStartedActivity() == null;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
	}
}
