/*
 * Receives the installer's SHOW_TEXT message and, 500 ms later, starts the package's MainActivity
 * with fade animations. The activity is held through a weak reference so the delayed start does
 * nothing once it has been collected.
 */
package com.talritia.herlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AssetInstallerHandler extends Handler {
	private final WeakReference<Activity> mActivity;

	public AssetInstallerHandler(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case AssetInstaller.SHOW_TEXT:
			// 500msec後にActivity開始.
			postDelayed(new Runnable() {
				@Override
				public void run() {

					Activity activity = mActivity.get();
					if (activity == null) {
						return;
					}
					ClassLoader loader = activity.getClassLoader();
					try {
						Class<?> mainClass = loader
								.loadClass(activity.getPackageName() + ".MainActivity");
						Intent intent = new Intent(activity, mainClass);
						activity.startActivity(intent);
						
						// getIdentifier returns 0 when the resource is absent, and
						// overridePendingTransition treats 0 as no animation.
						int fadeIn = activity.getResources().getIdentifier("fade_in", "anim", activity.getPackageName());
					    int fadeOut = activity.getResources().getIdentifier("fade_out", "anim", activity.getPackageName());
						activity.overridePendingTransition(fadeIn, fadeOut);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					

				}
			}, 500);
			break;
		default:
			break;
		}

	}
}
