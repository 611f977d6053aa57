/*
 * Stand-in for the analytics service's Tracker: keeps the values set on it, adds them to each
 * hit and logs the hit (tag "Tracker") instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final Map<String, String> values = new TreeMap<String, String>();

	Tracker(String name, String trackingId) {
		values.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(values);
		hit.putAll(params);
		Log.i("Tracker", "send " + hit);
	}
}
