/*
 * Writes error and info messages under one tag, each only when Android reports that level as
 * loggable for the tag.
 */
package com.talritia.mbaas;

import android.util.Log;

public class HerlockLog {
	public static final String TAG = "Herlock_mBaaS_API";

	public static void errorLog(String log) {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, log);
		}
	}

	public static void log(String log) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, log);
		}
	}

}
