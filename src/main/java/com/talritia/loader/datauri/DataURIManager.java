/*
 * Keeps one process-wide manager that maps native pointer ints to loader objects and hands loaders
 * the UI handler they post callbacks to. initialize must run before getInstance returns non-null,
 * and later initialize calls return the first instance and ignore their arguments.
 */
package com.talritia.loader.datauri;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class DataURIManager {
	private HashMap<Integer, DataURINativeLoader> loaders = new HashMap<Integer, DataURINativeLoader>();
	private static DataURIManager singleton;

	private Handler uiHandler;
	public Handler getUIHandler() {
		return uiHandler;
	}

	////////////////////////////////////////////////////////////
	public static synchronized DataURIManager initialize(Context context) {
		// new Handler() binds to the looper of the calling thread, so callbacks land on whichever
		// thread calls this overload.
		return initialize(context, new Handler());
	}

	public static synchronized DataURIManager initialize(Context context, Handler uiHandler) {
		if (singleton == null) {
			singleton = new DataURIManager(context, uiHandler);
		}
		return singleton;
	}

	public static DataURIManager getInstance() {
		return singleton;
	}

	protected DataURIManager(Context context, Handler uiHandler_) {
		uiHandler = uiHandler_;
		native_shareManager();
	}


	////////////////////////////////////////////////////////////

	public DataURINativeLoader createLoader_native(int nativePtr) {
		// A repeated pointer replaces the earlier loader in the map.
		loaders.put(nativePtr, new DataURINativeLoader(nativePtr));
		return loaders.get(nativePtr);
	}


	public void releaseLoader(DataURINativeLoader loader) {
		loaders.remove(loader.getNativePtr());
	}



	////////////////////////////////////////////////////////////
	private native void native_shareManager();
}
