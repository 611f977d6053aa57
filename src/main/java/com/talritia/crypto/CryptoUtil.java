package com.talritia.crypto;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
	/**
	 * MD5 digest of everything the stream yields, in Base64 as the Content-MD5 header carries it;
	 * null when MD5 is not available. The stream is read to its end and left open.
	 */
	public static String md5(InputStream is) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			digest.update(buffer, 0, read);
		}
		return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
	}
}
