/*
 * Stand-in for the analytics service's library (v3, not served here): hands out one named
 * Tracker per name. Nothing is sent anywhere; the Tracker logs its hits.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String name, String trackingId) {
		Tracker tracker = trackers.get(name);
		if (tracker == null) {
			tracker = new Tracker(name, trackingId);
			trackers.put(name, tracker);
		}
		return tracker;
	}

	public synchronized void closeTracker(String name) {
		trackers.remove(name);
	}
}
