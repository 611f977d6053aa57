/*
 * Handles Google Cloud Messaging intents handed over by GCMBroadcastReceiver. It sorts them by
 * message type and logs them, and for ordinary messages that carry an x-hmb-push-id extra it posts
 * a notification that opens the app's launcher activity with that push id. Every branch of
 * onHandleIntent ends with completeWakefulIntent, which releases the wake lock the receiver took;
 * a new branch that returns without it would leave that lock held. Notification ids come from a
 * static counter shared by all runs of the service in one process.
 */
package com.talritia.mbaas.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talritia.mbaas.HerlockLog;

import java.util.Iterator;
import java.util.List;

/**
 * プッシュ受信時のServiceクラス
 */
public class GCMIntentService extends IntentService {

	/**
	 * Starts at 0 in each process and grows by one per notification; it serves as both the
	 * notification id and the PendingIntent request code.
	 */
	private static int notificationId = 0;

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// 受信データ受け取り
		Bundle bundle = intent.getExtras();
		// Google Cloud Messaging
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// メッセージの種類を取得
		String messageType = gcm.getMessageType(intent);

		// Extras are checked before the type, so an empty message is dropped whatever its type.
		if (bundle == null || bundle.isEmpty()) {
			GCMBroadcastReceiver.completeWakefulIntent(intent);
			// 空データ
			return;
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// Error Message
			HerlockLog.errorLog("messageType: " + messageType + ", body:" + bundle.toString());
			GCMBroadcastReceiver.completeWakefulIntent(intent);
			return;
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			// Delete Message
			HerlockLog.errorLog("messageType: " + messageType + ", body:" + bundle.toString());
			GCMBroadcastReceiver.completeWakefulIntent(intent);
			return;
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// Push Message
			HerlockLog.log("messageType: " + messageType + ", body:" + bundle.toString());
		} else {
			// Any other message type is dropped without being logged.
			GCMBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}

		// プッシュIDを含むメッセージのみ通知する
		if (intent.hasExtra("x-hmb-push-id")) {
			sendNotification(bundle);
		}

		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * シンプル表示のNotificationメッセージ
	 *
	 * @param bundle メッセージ
	 */
	private void sendNotification(Bundle bundle) {

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// アプリ本体へのIntent
		Intent launchIntent = getLaunchableIntent();
		// With no launcher activity in the package there is nothing to open, so no notification is
		// posted.
		if (launchIntent == null) {
			return;
		}

		String pushId = bundle.getString("x-hmb-push-id");
		String title = bundle.getString("title");
		String message = bundle.getString("message");

		// The push id is copied onto the launch intent so that the opened activity can read it
		// from its extras.
		launchIntent.putExtra("x-hmb-push-id", pushId);

		// The notification's id is the request code, so each notification opens with its own push
		// id; FLAG_UPDATE_CURRENT replaces the extras of one left from an earlier process.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
				launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);

		// The icon is looked up by name in the app's own package, so the app has to ship a
		// drawable named ic_stat_gcm; getIdentifier returns 0 when no such drawable exists.
		int notificationIconId = getResources().getIdentifier("ic_stat_gcm", "drawable", getPackageName());

		builder.setContentTitle(title);
		builder.setStyle(new NotificationCompat.InboxStyle());
		builder.setSmallIcon(notificationIconId);
		builder.setContentText(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);

		// Set Auto Cancel with setAutoCancel method
		builder.setAutoCancel(true);

		// Post-increment: the first notification is posted with id 0, the same value used as its
		// request code, and the counter then becomes 1, so a second push gets its own entry
		// instead of replacing the first.
		notificationManager.notify(notificationId++, builder.build());

	}

	/**
	 * Launcher から 起動させるIntent取得
	 *
	 * @return Intent
	 */
	private  Intent getLaunchableIntent() {
		Intent intentSource = null;
		final PackageManager pm = getPackageManager();

		// Matches only MAIN/LAUNCHER activities of this package. The loop takes the first result
		// and stops, and the method returns null when the query finds none.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(getPackageName());

		List<ResolveInfo> activitiesList = pm.queryIntentActivities(mainIntent, 0);
		for (Iterator<ResolveInfo> it = activitiesList.iterator(); it.hasNext(); ) {
			ResolveInfo act = it.next();

			Uri uri = Uri.fromParts("package",
					act.activityInfo.packageName, null);
			intentSource = new Intent();
			ComponentName acn = new ComponentName(
					act.activityInfo.applicationInfo.packageName,
					act.activityInfo.name);
			intentSource.setComponent(acn);
			// NEW_TASK is required to start an activity from a context that is not an activity,
			// such as this service.
			intentSource
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intentSource.setData(uri);

			break;
		}
		return intentSource;
	}

}
