/*
 * Posts a status-bar notification each time a message broadcast arrives. It reads the package's
 * first declared activity and builds an explicit intent for it with one fixed extra, wrapped in a
 * PendingIntent as the tap action. It takes the application's icon as the small icon and posts the
 * notification under an id taken from a random UUID. If the application info can't be read, it
 * returns and nothing is posted.
 */
package com.talritia.nativejs.module.push.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.UUID;

public class GoogleCloudMessagingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Sets the broadcast's result to OK with no data or extras before any other work.
		setResult(Activity.RESULT_OK, null, null);
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		gcm.getMessageType(intent);
		
		String activityName = "";
		try {
			PackageManager packageManager = ctx.getPackageManager();
			// GET_ACTIVITIES fills pInfo.activities, and index 0 is the first activity declared in
			// the manifest. If the package lookup fails, activityName stays empty.
			PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			activityName = pInfo.activities[0].name;
		} catch(PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}

		String ns  = ctx.getPackageName();
		String cls = activityName;
		Intent i = new Intent();
		i.setClassName(ns, cls);
		
		Bundle bundle = new Bundle();
		bundle.putString("value", "test");
		i.putExtras(bundle);

		// With request code 0 and no flags, a PendingIntent that matches an existing one is
		// returned as it is. Extras are not part of that match.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, i, 0);
		
		int icon = 0;
		try {
			icon = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).icon;
		} catch (Exception ex) { return; }
		
		Notification notification = 
				new NotificationCompat.Builder(ctx)
					.setSmallIcon(icon)
					.setTicker("ticker")
					.setContentTitle("TITLE")
					.setContentText("text")
					.setSubText("sub text")
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.build();
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		UUID id = UUID.randomUUID();
		int variant = id.variant();
		nm.notify(variant, notification);
		
	}

}
