/*
 * Stand-in for the analytics service's MapBuilder: builds the parameter map of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Each create method puts the hit type under "&t" and then each non-null argument, as a string,
 * under its parameter key; build hands out a copy of that map.
 */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		if (value != null) {
			map.put(key, value.toString());
		}
		return this;
	}

	private static MapBuilder hit(String type) {
		return new MapBuilder().set("&t", type);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return hit("event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return hit("exception").set("&exd", description).set("&exf", fatal == null ? null : (fatal ? "1" : "0"));
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return hit("timing").set("&utc", category).set("&utt", intervalInMilliseconds).set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return hit("social").set("&sn", network).set("&sa", action).set("&st", target);
	}

	public static MapBuilder createAppView() {
		return hit("appview");
	}

	public static MapBuilder createTransaction(String id, String affiliation, Double revenue, Double tax,
			Double shipping, String currencyCode) {
		return hit("transaction").set("&ti", id).set("&ta", affiliation).set("&tr", revenue).set("&tt", tax)
				.set("&ts", shipping).set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return hit("item").set("&ti", transactionId).set("&in", name).set("&ic", sku).set("&iv", category)
				.set("&ip", price).set("&iq", quantity).set("&cu", currencyCode);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
