/*
 * Follows a local notification from scheduling to tap. schedule_native sets an RTC_WAKEUP alarm,
 * the fired alarm posts a notification with the given text, and its content intent starts
 * MainActivity. MainActivity then hands the notification's string array to the engine through
 * nativeNotifyReceiveNotification. Each case reads the shadow alarm and notification managers and
 * compares native calls logged after a mark taken just before the step.
 */
package com.talritia.nativejs.module.local_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	@Test
	public void scheduledNotificationIsPostedAndTappingItHandsItsDataToTheScripts() throws Exception {
		RunningApp app = RunningApp.start();
		MainActivity activity = app.activity;
		long at = System.currentTimeMillis() + 60000;
		// The time is given in ms as a double; the 0.9 fraction must be dropped, since the alarm
		// is expected at exactly at.
		app.module(NJLocalNotification.class).schedule_native(at + 0.9, "Come back", new String[] { "stage", "3" });

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		// The alarm is fired by hand, and the idle that follows gives its work a turn before the
		// notification manager is read.
		alarms.fireAlarm(alarm);
		RunningApp.idle();

		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Herlock", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A resource id of 0 would mean no small icon was set.
		assertNotEquals(0, notification.getSmallIcon().getResId());

		notification.contentIntent.send();
		// Sending the PendingIntent only records the launch in the application's shadow, so the
		// intent is fetched here and replayed below.
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		int mark = NativeCalls.lines().size();
		// A running activity receives the tap as a new intent. Exactly one call must result, with
		// the data array quoted in its order.
		app.controller.newIntent(tapped);
		RunningApp.idle();
		assertEquals(List.of("[native] NJApp.nativeNotifyReceiveNotification([\"stage\", \"3\"])"), RunningApp.since(mark));

		// Tapped while the app is not running: a new MainActivity starts on it.
		mark = NativeCalls.lines().size();
		RunningApp.start(tapped);
		// The check uses contains rather than equality, since a cold start logs other native calls
		// too.
		assertTrue(RunningApp.since(mark).contains("[native] NJApp.nativeNotifyReceiveNotification([\"stage\", \"3\"])"));
	}

	@Test
	public void eachNotificationOpensWithItsOwnDataAndCancelAllCancelsTheAlarmsLeft() throws Exception {
		RunningApp app = RunningApp.start();
		NJLocalNotification module = app.module(NJLocalNotification.class);
		long at = System.currentTimeMillis() + 60000;
		// Two notifications due at the same time carry different data, and each must still open
		// with its own.
		module.schedule_native(at, "1", new String[] { "stage", "1" });
		module.schedule_native(at, "2", new String[] { "stage", "2" });
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		RunningApp.idle();
		List<Notification> posted = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		for (Notification notification : posted) {
			notification.contentIntent.send();
			// The mark is taken after send() and before newIntent, so only this one tap's delivery
			// is compared.
			int mark = NativeCalls.lines().size();
			app.controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			RunningApp.idle();
			// Each notification's text was set equal to its stage, so the text names the data this
			// tap must deliver.
			String stage = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			assertEquals(List.of("[native] NJApp.nativeNotifyReceiveNotification([\"stage\", \"" + stage + "\"])"),
					RunningApp.since(mark));
		}

		module.schedule_native(at, "3", new String[] { "stage", "3" });
		module.schedule_native(at + 60000, "4", new String[] { "stage", "4" });
		// cancelAll_native must remove both pending alarms, the one due now and the one a minute
		// later, leaving the list empty.
		module.cancelAll_native();
		assertEquals(List.of(), alarms.getScheduledAlarms());
	}
}
