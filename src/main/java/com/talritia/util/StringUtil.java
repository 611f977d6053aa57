/*
 * Static string helpers: null-tolerant conversions, query-string parsing with URL decoding, URI
 * splitting, newline stripping, and hex checksums and digests.
 */
package com.talritia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.zip.CRC32;

public class StringUtil
{
	public static int getIntValue(String value)
	{
		// Null gives 0; any other non-numeric text throws NumberFormatException.
		return (value == null) ? 0 : Integer.valueOf(value);
	}
	
	public static boolean isNotEmpty(String str)
	{
		return (str == null || str.equals("")) ? false: true;
	}
	
	public static HashMap<String, String> parseHttpQueryString(String query)
	{
		int start = 0;
		// skip past the '?' so the first key does not include it
		if (query.indexOf("?") != -1) start = query.indexOf("?") + 1;
		
		// Only text after the first '?' is parsed, and split drops trailing empty pieces, so
		// "a=1&b&" yields a→"1" and b→null. A later duplicate key overwrites the earlier one, and
		// an empty query maps "" to null.
		String[] params = query.substring(start).split("&");
		HashMap<String,String> map = new HashMap<String,String>();
		
		for (String s : params) {
			// Text after a second '=' is lost: "k=x=y" stores "x", and "k=" splits to one piece
			// and stores null.
			String[] fragments = s.split("=");
			String key = urlDecode(fragments[0]);
			map.put(key, (fragments.length > 1) ? urlDecode(fragments[1]) : null);
		}
		
		return map;
	}
	
	public static String urlDecode(String str)
	{
		String url = null;
		
		try {
			// Also turns '+' into a space; null comes back only if UTF-8 is unsupported.
			url = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		
		return url;
	}
	
	public static String getSafeString(String value)
	{
		return (value == null) ? "" : value;
	}
	
	public static String ucfirst(String str)
	{
		if (str == null) return null;
		if (str.length() == 0) return str;
		
		char top = str.charAt(0);
		top = Character.toUpperCase(top);
		str = ""+top+str.substring(1);
		return str;
	}
	
	public static String stlipBreakCode(String text)
	{
		if (text == null) return "";		
		
		text = text.replaceAll("\r\n", "\n");
		text = text.replaceAll("[\n\r]","");
		
		return text;
	}
	
	public static String getFilePathFromUri(String text)
	{
		String[] arr = text.split("://");
		
		if (arr.length < 2) return "";
		
		return arr[1];
	}
	
	public static String getScheme(String url)
	{
		String[] arr = url.split(":");
		
		if (arr.length >= 2) {
			return arr[0];
		}
		
		return "";
	}
	
	public static String toMD5Value(String input)
	{
		StringBuffer s = new StringBuffer(32);
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");		
		}
		catch (Exception e) {
			return input;
		}
		byte[] dat = input.getBytes();
		
		md.update(dat);
		byte[] digest = md.digest();
		
		for (int i = 0 ; i < digest.length ; i++) {
			int d = digest[i];
			// Bytes are signed, so -1 becomes 255 and prints "ff"; values below 16 get a leading
			// zero, giving 32 lowercase hex digits from the platform default charset's bytes.
			if (d < 0) d += 256;
			if (d < 16) s.append("0");
			s.append(Integer.toString(d, 16));
		}
		return s.toString();
	}
	
	public static String toMD4Value(String input)
	{
		StringBuffer s = new StringBuffer(32);
		MessageDigest md;
		
		try {
			// Requests MD5, so the result equals toMD5Value for the same input.
			md = MessageDigest.getInstance("MD5");		
		}
		catch (Exception e) {
			return input;
		}
		byte[] dat = input.getBytes();
		
		md.update(dat);
		byte[] digest = md.digest();
		
		for (int i = 0 ; i < digest.length ; i++) {
			int d = digest[i];
			if (d < 0) d += 256;
			if (d < 16) s.append("0");
			s.append(Integer.toString(d, 16));
		}
		return s.toString();
	}
	
	public static String toBlake2Value(String input)
	{
		return "";
	}
	
	public static String toCRC32Value(String input)
	{
		CRC32 crc = new CRC32();
		crc.update(input.getBytes());
		long crcValue = crc.getValue();
		
		// No zero padding: a checksum of 0xABCD prints as "abcd", so the length varies up to
		// eight.
		return Long.toHexString(crcValue);
	}
	
}
