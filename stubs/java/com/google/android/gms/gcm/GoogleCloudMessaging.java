/*
 * Stand-in for the push service's client library (not served here, and no push service to reach):
 * register hands out a device token for the sender id, the same one for the same sender in this
 * process, and fails as the service does for an empty sender id; getMessageType reads a delivered
 * message's type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final Map<String, String> tokens = new HashMap<String, String>();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		String senders = senderIds.length == 0 ? "" : String.join(",", senderIds);
		if (senders.trim().isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String token = tokens.get(senders);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(senders, token);
		}
		return token;
	}

	/** The type of a delivered message: its "message_type" extra, or a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
