package com.talritia.mbaas.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives push messages and hands each to GCMIntentService, keeping the device awake until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "com.talritia.mbaas.push.wakelockid";
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private static int nextWakeLockId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class));
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mbaas:push");
		synchronized (wakeLocks) {
			int id = nextWakeLockId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			lock.acquire(WAKE_LOCK_TIMEOUT);
			wakeLocks.put(id, lock);
		}
		context.startService(service);
	}

	/**
	 * Releases the wake lock taken when the intent was received; false when it holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.remove(id);
			if (lock == null) {
				return false;
			}
			if (lock.isHeld()) {
				lock.release();
			}
			return true;
		}
	}
}
