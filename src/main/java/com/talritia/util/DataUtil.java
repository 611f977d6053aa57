package com.talritia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataUtil
{
	/**
	 * Reads the stream to its end. The caller closes it.
	 */
	public static byte[] isToByteArray(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
