/*
 * Bridges a native JavaScript engine: construction runs native init, and eval passes script text
 * to native code.
 */
package com.talritia.jsc;

import android.os.Handler;
import android.os.Looper;

public class JavaScriptCore {
	native void init();
	native void dispatchFromMainThread();
	public native String eval(String  js);

	Handler uiHandler = new Handler(Looper.getMainLooper());

	public JavaScriptCore() {	
		init();
	}
		
	/* マルチスレッドなやつ */
	private void requestDispatchFromMainThread() {
		// Queues the native dispatch on the main looper, whatever thread calls this.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchFromMainThread();
			}});
	}

	static {
		System.loadLibrary("JavaScriptCore");
	}
}
