/*
 * Schedules local notifications for the JS runtime through AlarmManager. schedule_native packs the
 * app's first activity name, label, package name, message and data into a broadcast intent for a
 * receiver class found by name in the app's package, and sets a wake-up alarm for it. Each alarm's
 * PendingIntent is kept in a list so cancelAll_native can cancel them. That list lives only in
 * this object, so only alarms set through this instance can be cancelled.
 */
package com.talritia.nativejs.module.local_notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.util.ExActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NJLocalNotification extends NJModule{
    
    public static final String NAME = "LocalNotification";
    public static final String INTENT_ACTION = "Intent_Action_LocalNotification";
    
    private native int nativeConstructor();
    private native void nativeInstallTo(int p,int ctx);
    private native void nativeInitJs(int p, int ctx);
    private native void nativeReset(int p);
    
    private Activity activity;
    private Handler uiHandler;
    // the alarms that schedule_native set, for cancelAll_native
    private List<PendingIntent> scheduled = new ArrayList<PendingIntent>();
    
    public NJLocalNotification(final ExActivity activity){
        this.activity = activity;
        uiHandler = new Handler( Looper.getMainLooper() );
        
        setNativePtr(nativeConstructor());
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void installTo(NativeJS.JSContext ctx) {
        nativeInstallTo(getNativePtr(),ctx.getNativePtr());
    }
    
    @Override
    public void initJs(NativeJS.JSContext ctx) {
        nativeInitJs(getNativePtr(), ctx.getNativePtr());
    }
    
    @Override
    public void start(){
        super.start();
    }
    
    @Override
    public void pause() {
        super.pause();
    }
    
    @Override
    public void resume(){
        super.resume();
    }
    
    @Override
    public void reset() {
    	nativeReset(getNativePtr());
    }
    
	/**
	 * timestamp_ms is a wall-clock time in epoch milliseconds; the cast below drops any fraction,
	 * so 1000.9 becomes 1000.
	 */
	public void schedule_native(
		double timestamp_ms,
		String message,
		String[] data){

    	String activityName = "";
    	String applicationName = "";
		String packageName = activity.getPackageName();
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo info = pm.getPackageInfo( activity.getPackageName(), PackageManager.GET_ACTIVITIES );
			// The first activity the package manager lists is sent along as activityName; if the
			// lookup throws NameNotFoundException, the names stay empty strings.
			activityName = info.activities[0].name;
			
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			applicationName = pm.getApplicationLabel(applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	Class receiver = null;
    	try {
			// The receiver is located by reflection under the app's own package, so package
			// com.example.app resolves to com.example.app.LocalNotificationReciever.
			receiver = Class.forName( packageName + ".LocalNotificationReciever" );
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	Intent intent = new Intent( activity, receiver );
    	Bundle extra = new Bundle();
    	extra.putString( "activityName", activityName );
    	extra.putString( "applicationName", applicationName );
    	extra.putString( "packageName", packageName );
    	extra.putString( "message", message );
    	extra.putStringArray( "data", data );
    	
    	intent.putExtras(extra);
    	// a distinct request code keeps earlier scheduled notifications from being replaced
    	int notificationId = UUID.randomUUID().hashCode();
    	// The returned PendingIntent is the same object cancelAll_native later hands to
    	// AlarmManager.cancel, which is why it is stored once the alarm is set.
    	PendingIntent sender = PendingIntent.getBroadcast( activity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    	AlarmManager am = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );
    	
    	// RTC_WAKEUP fires at the wall-clock time even if the device is asleep.
    	am.set( AlarmManager.RTC_WAKEUP, (long)timestamp_ms, sender  );
    	scheduled.add( sender );
    }
    
    public void cancelAll_native(){
    	AlarmManager am = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );
    	// Cancelling with the very PendingIntent objects that were set matches each alarm exactly;
    	// clearing afterwards means a second call does nothing.
    	for ( PendingIntent sender : scheduled ) {
    		am.cancel( sender );
    	}
    	scheduled.clear();
    }
    
}
