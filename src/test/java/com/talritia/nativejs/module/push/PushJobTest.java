/*
 * Checks push registration and delivery. generateDeviceToken_native must report a 32-digit
 * lower-case hex token under its request id, while a registration with an empty sender id must
 * report error code -1 instead. A RECEIVE broadcast to the app must post a notification whose
 * content intent opens MainActivity.
 */
package com.talritia.nativejs.module.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.push.android.GoogleCloudMessagingAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	@Test
	public void deviceTokenOrTheRegistrationErrorReachesTheEngine() throws Exception {
		RunningApp app = RunningApp.start();
		NJPush push = app.module(NJPush.class);

		push.generateDeviceToken_native(81);
		String line = RunningApp.awaitLine(0, "NJPush.nativeNotifyCompleteRegister(", ", 81, \"");
		// The token must be exactly 32 lower-case hex digits and must close the call.
		assertTrue(line, line.matches(".*, 81, \"[0-9a-f]{32}\"\\)"));

		// The service refuses an empty sender id: the engine hears the error code.
		// Registering right after the constructor finds the worker thread ready.
		GoogleCloudMessagingAPI api = new GoogleCloudMessagingAPI(app.activity, push.gcmListener);
		// The API is built on the module's own listener, so its errors reach the engine through
		// the same NJPush call as the module's own registrations.
		api.register(82, "");
		RunningApp.awaitLine(0, "NJPush.nativeNotifyErrorRegister(", ", 82, -1)");
	}

	@Test
	public void aDeliveredMessagePostsANotificationThatOpensTheApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The broadcast is limited to this package and carries its text under the extra key
		// message. No app is started first, so the receiver alone must post the notification.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(context.getPackageName()).putExtra("message", "hello"));
		RunningApp.idle();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		// getSavedIntent reads the intent inside the PendingIntent without sending it.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}
}
