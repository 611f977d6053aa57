/*
 * Wraps one native HTTP request handle and relays the request's life cycle to native code. The
 * request data (method, url, headers, body, async) is stored by setRequest or load, and load hands
 * the object to HttpLoaderManager's queue and asks it to run. The package-private on* callbacks
 * then forward each event to the matching native method, but only while the loader is not
 * destroyed and, except for onAbort, not aborted. Destruction happens at most once and sets the
 * handle to -1, after which load and every callback do nothing.
 */
package com.talritia.net.http.loader;

import android.util.Log;

import java.nio.ByteBuffer;

public class HttpNativeLoader {
	/**
	 * Handle of the native peer; -1 means there is no peer, which isDead reports and destroy sets
	 * after release.
	 */
	private int nativePtr = -1;
	private int mTryCount = 0;
	private boolean destroyed = false;
	private boolean abort = false;
	private boolean complete = false;
	private boolean useLocalFilePathFlag;

	public String method = "GET";  
	String url = null;  
	boolean async = true;
	byte[] body = null;
	String[] headerKeyValues = null;

	public HttpNativeLoader(int nativePtr) {
		this.nativePtr = nativePtr;
	}

	public int getNativePtr() {
		return nativePtr;
	}
	
	public boolean isDead() {
		return nativePtr == -1;
	}

	/**
	 * Counts attempts against HttpLoaderManager.MAX_TRY_COUNT: with a limit of 3, calls return
	 * true, true, true and then false on every later call, since the counter stops at the limit.
	 */
	public final  boolean tryNext() {
		boolean result = true; 

		if (mTryCount >= HttpLoaderManager.MAX_TRY_COUNT) {
			result = false;
		} else {
			mTryCount++;
		}

		return result;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
	
	public boolean isAborted() {
		return abort;
	}
	
	public boolean isCompleted() {
		return complete;
	}

	public String getUrl() {
		return url;
	}
	public String[] getHeaderKeyValues() {
		return headerKeyValues;
	}

	public void load(String url_) {
		url = url_;
		load();
	}
	/**
	 * Queues and triggers only with a live handle and a url, so a destroyed loader or one never
	 * given a url is silently ignored.
	 */
	public void load() {
		if (isDead() == false && url != null) {
			HttpLoaderManager.getInstance().addQueue(this);
			HttpLoaderManager.getInstance().tryExecute();
		}
	}
	/**
	 * Sets only a flag; callbacks after this point are suppressed, apart from onAbort, which still
	 * reaches native code.
	 */
	public void abort() {
		if (isDead() == false)
			abort = true;
	}

	public void setRequest(String method_, String url_, boolean async_, String[] headerKeyValues_, byte[] body_) {
		async = async_;
		method = method_;

		url = url_;
		headerKeyValues = headerKeyValues_;
		body = body_;
	}
	
	public void useLocalFilePath(boolean use) {
		useLocalFilePathFlag = use;
	}
	public boolean isUseLocalFilePath() {
		return useLocalFilePathFlag; 
	}


	void onStart() {
		if (isDestroyed() == false && isAborted() == false) {
			native_onStart(nativePtr);
		}
	}

	void onProgress(long currentRead, long total) {
		if (isDestroyed() == false && isAborted() == false) {
			native_onProgress(nativePtr, currentRead, total);
		}
	}
	void onRecieveHeaders(String headerKeyValues, int statusCode) {
		if (isDestroyed() == false && isAborted() == false) {
			native_onRecieveHeaders(nativePtr, headerKeyValues, statusCode);
		}
	}
	
	/**
	 * Delivering the body is the last step of a successful request, so the loader destroys itself
	 * right after, which also makes later callbacks no-ops.
	 */
	void onResponse(ByteBuffer buffer) {
		if (isDestroyed() == false && isAborted() == false) {
			native_onResponse(nativePtr, buffer);
			destroy();
		}
	}
	void onReadyToUseLocalFile(String path) {
		if (isDestroyed() == false && isAborted() == false) {
			Log.v("", path);
			native_onReadyToUseLocalFile(nativePtr, path);		
		}
	}

	/**
	 * Checks only the destroyed flag, not the aborted one, so an abort requested through abort()
	 * can still be reported to native code.
	 */
	void onAbort(String message) {
		if (isDestroyed() == false) {
			native_onAbort(nativePtr, message);
			complete = true;
		}
	}
	
	void onError(String message) {
		if (isDestroyed() == false && isAborted() == false) {
			native_onError(nativePtr, message);
			complete = true;
		}
	}
	
	void destroy() {
		destroy(false);
	}
	void destroy_native() {
		destroy(true);
	}
	/**
	 * fromNative is true when the native side requested the teardown, and then native_destroy is
	 * not called back. The flag makes any second call a no-op.
	 */
	void destroy(boolean fromNative) {
		if (destroyed == false) {
			destroyed = true;
			if (fromNative == false)
				native_destroy(nativePtr);
			nativePtr = -1;
		}
	}
	
	/**
	 * Releases the native peer if nothing destroyed the loader before it was collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	// native method
	private native void native_destroy(int nativePtr);

	private native void native_onStart(int nativePtr);
	private native void native_onProgress(int nativePtr, long currentRead, long total);
	private native void native_onRecieveHeaders(int nativePtr, String headerKeyValues, int statusCode);
	private native void native_onResponse(int nativePtr,  ByteBuffer response);
	private native void native_onReadyToUseLocalFile(int nativePtr,  String path);

	private native void native_onError(int nativePtr, String message);
	private native void native_onAbort(int nativePtr, String message);
}
