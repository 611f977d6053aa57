/*
 * Logs native and Java heap figures in one warning line when dump is called, and keeps the memory
 * info and activity maximum that callers hand in.
 */
package com.talritia.util;

import android.app.ActivityManager;
import android.os.Debug;
import android.util.Log;

public class MemoryUtil
{
	public static boolean KILL = true;
	
	private static ActivityManager.MemoryInfo activityMemoryInfo;
	private static int activityMemoryMax;
	
	public static void putMemoryInfo(ActivityManager.MemoryInfo mi)
	{
		activityMemoryInfo = mi;
	}
	
	public static void putActivityMax(int value)
	{
		activityMemoryMax = value;
	}
	
	/** ログに稼働メモリを出力 */
	public static void dump()
	{
		// KILL starts true, so dump returns before reading anything until it is cleared.
		if (KILL) return;
		long nativeHeapFree = Debug.getNativeHeapFreeSize();
		long nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
		long javaHeapFree = Runtime.getRuntime().freeMemory();
		// Used Java heap is the heap reserved so far minus its free part; max is the ceiling the
		// heap may grow to.
		long javaHeapAllocated = Runtime.getRuntime().totalMemory() - javaHeapFree;
		long javaHeapMax = Runtime.getRuntime().maxMemory();
		
		Log.w("MemoryUtils", "native  free:"+fmt(nativeHeapFree,9)+"   allocated:"+fmt(nativeHeapAllocated, 9)+"    java  free:"+fmt(javaHeapFree,9) + "   allocated:"+fmt(javaHeapAllocated, 9) + "    max:"+fmt(javaHeapMax, 9));
	}
	
	private static String fmt(long value, int length)
	{
		String tmp = String.valueOf(value);
		while (tmp.length() < length) tmp = " " + tmp;
		return tmp;
	}
}
