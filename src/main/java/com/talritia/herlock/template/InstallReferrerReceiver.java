/*
 * Forwards a non-empty install-referrer broadcast to the package's MainActivity by reusing the
 * received intent, so its action and referrer extra reach MainActivity's intent handling.
 */
package com.talritia.herlock.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.isEmpty()) {
			return;
		}
		try {
			ClassLoader loader = context.getClassLoader();
			Class<?> mainClass = loader.loadClass(context
					.getPackageName() + ".MainActivity");
			intent.setClass(context, mainClass);
			// Starting an activity from a receiver's non-activity context requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
