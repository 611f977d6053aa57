/*
 * Stand-in for the support library's android.support.v4.app.NotificationCompat (not served
 * here): its Builder and InboxStyle are the platform's Notification.Builder and InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
	public static class InboxStyle extends Notification.InboxStyle {
	}

	public static class Builder extends Notification.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
