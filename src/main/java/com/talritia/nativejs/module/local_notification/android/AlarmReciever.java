/*
 * Turns a fired alarm into a status-bar notification. It looks up the app's first listed activity
 * and label itself, and builds an intent that opens that activity with
 * NJLocalNotification.INTENT_ACTION and the alarm's data array. It then posts an auto-cancelling
 * notification titled with the app label and showing the alarm's message.
 */
package com.talritia.nativejs.module.local_notification.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talritia.nativejs.module.local_notification.NJLocalNotification;

import java.util.UUID;

public class AlarmReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

    	String activityName = "";
    	String applicationName = "";
		String packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES );
			// These are read again here rather than taken from the extras, so they match the
			// installed package at the time the alarm fires.
			activityName = info.activities[0].name;
			
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			applicationName = pm.getApplicationLabel(applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.v( "LocalNotificationSender", "receiver" );
		Bundle b = intent.getExtras();
		
		Intent i = new Intent();
		i.setClassName( packageName,  activityName );
		
		// Only the data array is forwarded to the activity; the message is used just for the
		// notification text.
		String[] data = b.getStringArray( "data" );
		Bundle extras = new Bundle();
		extras.putStringArray( "data", data );
		i.putExtras( extras );
		i.setAction( NJLocalNotification.INTENT_ACTION );
		
	    // a distinct id keeps earlier notifications from being replaced; as the request code it
	    // gives each notification its own PendingIntent, which opens with its own data
	    int notificationId = UUID.randomUUID().hashCode();
	    PendingIntent pi=PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    
	    // The app's own icon is used as the small icon; if it cannot be read the method returns
	    // and no notification is shown.
	    int numIcon = 0;
	    try {
	        PackageManager pm = context.getPackageManager();
	        ApplicationInfo app = pm.getApplicationInfo( context.getPackageName() , 0 );
	        numIcon = app.icon;
	    } catch (Exception e) {
	        return;
	    }
	    
		// Auto-cancel removes the notification when it is tapped, and tapping fires pi to open the
		// activity.
		Notification n = new NotificationCompat.Builder(context)
	    .setSmallIcon(numIcon)
	    .setTicker( b.getString( "message" ) )
	    .setContentTitle( applicationName )
	    .setContentText( b.getString( "message" ) )
	    .setContentIntent(pi)
	    .setWhen( System.currentTimeMillis() )
	    .setAutoCancel(true)
	    .build();
	    
	    NotificationManager mNM = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
	    mNM.notify(notificationId, n);
	}
	
}
