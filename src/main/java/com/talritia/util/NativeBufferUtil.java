/*
 * Routes direct ByteBuffer allocation and release to native methods or to the standard Java calls,
 * as USE_NATIVE selects. It also runs the native _call with a Callback held in a static field.
 * With DEBUG set, each operation logs its size and a memory dump before and after.
 */
package com.talritia.util;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NativeBufferUtil
{
	public static boolean DEBUG = false;
	public static boolean USE_NATIVE = true;
	
	//----- call c++ callback
	
	public static interface Callback
	{
		void callback(ByteBuffer buffer);
	}
	
	public native static void _call(long cap);
	public static Callback currentCallback;
	public static void call(long cap, Callback cb)
	{
		// The static field holds one callback at a time and is reset to null once _call returns.
		currentCallback = cb;
		
		if (DEBUG) {	Log.w("NativeBufferUtils", "capacity:   " + fmt(cap, 7)); MemoryUtil.dump();	}
		
		_call(cap);
		
		if (DEBUG) { MemoryUtil.dump(); }
		
		currentCallback = null;
	}
	
	
	
	
	//----- alloc
	
	public static ByteBuffer allocateDirect(long size)
	{
		if (DEBUG) {	Log.w("NativeBufferUtils", "alloc:   " + fmt(size, 7)); MemoryUtil.dump();	}
		
		ByteBuffer result;
		if (USE_NATIVE) {
			result = _allocateDirect(size);
		}
		else {
			// The Java path casts to int, so sizes above Integer.MAX_VALUE wrap; 2147483648 turns
			// negative and allocateDirect throws.
			result = ByteBuffer.allocateDirect((int)size);
		}
		
		if (DEBUG) { MemoryUtil.dump(); }
		
		return result;
	}
	
	
	public static native ByteBuffer _allocateDirect(long size);
	
	public static void releaseDirect(ByteBuffer buffer)
	{
		int cap = buffer.capacity();
		
		if (DEBUG) {	Log.w("NativeBufferUtils", "release: " + fmt(cap,  7)); MemoryUtil.dump();	}
		
		if (USE_NATIVE) {
			// Without native release, clear only resets position, limit and mark; it does not free
			// the buffer's memory.
			_releaseDirect(buffer);
		}
		else {
			((Buffer) buffer).clear();
		}
		
		if (DEBUG) { MemoryUtil.dump(); }
	}
	
	public static native void _releaseDirect(ByteBuffer buffer);

	
	private static String fmt(long value, int length)
	{
		String tmp = String.valueOf(value);
		while (tmp.length() < length) tmp = " " + tmp;
		return tmp;
	}
}
