package com.talritia.nativejs.module.local_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
		app.module(NJLocalNotification.class).schedule_native(at + 0.9, "Come back", new String[] { "stage", "3" });

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		RunningApp.idle();

		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Herlock", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotEquals(0, notification.getSmallIcon().getResId());

		notification.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		int mark = NativeCalls.lines().size();
		app.controller.newIntent(tapped);
		RunningApp.idle();
		assertEquals(List.of("[native] NJApp.nativeNotifyReceiveNotification([\"stage\", \"3\"])"), RunningApp.since(mark));
	}
}
