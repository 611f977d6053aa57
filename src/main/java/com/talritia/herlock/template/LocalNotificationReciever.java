package com.talritia.herlock.template;

import com.talritia.nativejs.module.local_notification.android.AlarmReciever;

/**
 * The app's receiver for scheduled local notifications: NJLocalNotification finds it by name, the
 * app's package followed by ".LocalNotificationReciever", and AlarmReciever posts the notification.
 */
public class LocalNotificationReciever extends AlarmReciever {
}
