package com.talritia.mbaas.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.talritia.mbaas.HerlockLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiUtil {
	private static final String HMAC_ALGORITHM = "HmacSHA256";

	/**
	 * True when the device has an active, connected network; false for a null context.
	 */
	public static boolean isConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * HMAC-SHA256 of the UTF-8 data keyed with the UTF-8 secret, in Base64 without line breaks;
	 * null when it cannot be computed (no secret).
	 */
	public static String getHmacHashBase64(String data, String secret) {
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_ALGORITHM));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			HerlockLog.errorLog("hmac: " + e);
			return null;
		}
	}
}
