package com.talritia.mbaas.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talritia.mbaas.HerlockLog;

/**
 * Checks made before registering the device for push messages.
 */
public class GCMRegister {
	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/**
	 * Push messaging needs API level 8 or later.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (is "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * The app must declare GCMBroadcastReceiver and GCMIntentService in its manifest.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getReceiverInfo(new ComponentName(context, GCMBroadcastReceiver.class), 0);
			pm.getServiceInfo(new ComponentName(context, GCMIntentService.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("not declared in the manifest: " + e.getMessage());
		}
	}

	/**
	 * True when the device carries Google Play services, which delivers push messages.
	 */
	public static boolean isSupportPlayServices(Activity activity) {
		try {
			return activity.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			HerlockLog.errorLog("Google Play services is not installed");
			return false;
		}
	}
}
