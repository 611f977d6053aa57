package com.talritia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil
{
	// DateFormat と SimpleDateFormat は同期化されない
	private static SimpleDateFormat fmt = null;
	
	/**
	 * Parses an RFC 1123 date such as "Sat, 15 Jan 2011 08:25:04 GMT" into epoch milliseconds.
	 * Returns -1 on any parse failure.
	 */
	public static synchronized long RFC1123ToLong(String date)
	{
		// get and cache SimpleDateFormat
		if (fmt == null) {
			// Date: Sat, 15 Jan 2011 08:25:04 GMT
			fmt = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			// Locale.US keeps day and month names in English, and GMT keeps the result independent
			// of the device zone.
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		try {
			Date d = fmt.parse(date);
			return d.getTime();
		}
		catch (Exception e) {
		}
		return -1;
	}
	
	public static synchronized String longToRFC1123(long time)
	{
		// get and cache SimpleDateFormat
		if (fmt == null) {
			// Date: Sat, 15 Jan 2011 08:25:04 GMT
			fmt = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		return fmt.format(new Date(time));
	}
}
