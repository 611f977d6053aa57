/*
 * Static logging helpers built on Android's Log. Plain log and warn lines appear only while DEBUG
 * is set, and error lines always appear. swStart and swEnd indent nested trace lines through one
 * shared offset. StopWatch logs the time since its previous push, at a level chosen by how long
 * that gap was.
 */
package com.talritia.util;

import android.util.Log;

public class DebugUtil
{
	public static boolean DEBUG = true;
	public static boolean KILL = true;
	
	public static void log(String msg)
	{
		if (DEBUG)
		Log.v("DebugUtil", msg);
	}
	
	public static void error(String msg)
	{
		Log.e("DebugUtil", (msg == null) ? "" : msg);
	}
	
	public static void warn(String msg)
	{
		if (DEBUG)
		Log.w("DebugUtil", msg);
	}
	
	private static int stackWatchGlobalOffset = 0;
	
	public static void swStart(String msg)
	{
		if (DEBUG) {
			swLog(msg, stackWatchGlobalOffset);
			// Each swStart needs a matching swEnd; the shared offset grows by two per open level,
			// and swLog uses it as the indent width.
			stackWatchGlobalOffset += 2;
		}
	}
	
	public static void swLog(String msg, int offset)
	{
		if (DEBUG==false) return;
		String pre = "";
		for (int i=0;i<stackWatchGlobalOffset;i++) {
			pre += " ";
		}
		Log.w("StackWatch", pre + msg);
	}
	
	public static void swEnd(String msg)
	{
		if (DEBUG) {
			stackWatchGlobalOffset -= 2;
			swLog("//"+msg, stackWatchGlobalOffset);
		}
	}
	
	/** StopWatch */
	public static StopWatch sw(String name)
	{
		return new StopWatch(name);
	}
	
	/** StopWatch */
	public static class StopWatch
	{
		private String name;
		
		long prev = -1;
		boolean force = false;
		
		public StopWatch(String name)
		{
			this.name = name;
		}
		
		public StopWatch(String name, boolean force)
		{
			this.name = name;
			this.force = force;
		}
		
		public void refresh(String msg)
		{
			prev = -1;
			push(msg);
		}
		
		public void push(String msg)
		{
			// KILL starts true, so push does nothing until it is cleared; the first push after
			// construction or refresh logs a gap near zero.
			if (KILL) return;
			if (prev == -1) {
				prev = System.nanoTime();
			}
			long now = System.nanoTime();
			long value = (now - prev);

			if (DEBUG || force) {
				// keta pads to ten characters and only the first seven are kept, so a nanosecond
				// gap of under ten digits shows in microseconds: 1234567 becomes "   1234".
				String message = name + " : " + keta(value, 10).substring(0,7) + " : " + msg;
				if (value > 50000000) {
					Log.e("StopWatch", message);
				}
				else if (value > 10000000) {
					Log.w("StopWatch", message);
				}
				else if (value > 5000000) {
					Log.i("StopWatch", message);
				}
				else if (value > 1000000) {
					Log.d("StopWatch", message);
				}
				else {
					Log.v("StopWatch", message);
				}
			}
			prev = now;
		}
		
		private String keta(long value, int numKeta)
		{
			String tmp = "" + value;
			while (tmp.length() < numKeta) tmp = " " + tmp;
			return tmp;
		}
	}
}
