/*
 * Java side of a native loader, identified by a native pointer int; load posts a callback through
 * the manager's UI handler, and that callback calls into native code unless local-file mode is
 * set. Disposal marks the object dead with -1, so later loads and already queued callbacks do
 * nothing.
 */
package com.talritia.loader.datauri;

public class DataURINativeLoader {
	private int nativePtr;
	public int getNativePtr() {
		return nativePtr;
	}

	public boolean isDead() {
		return (nativePtr == -1);
	}

	private String url; 
	private boolean useLocalFilePathFlag;

	////////////////////////////////////////////////////////////
	public DataURINativeLoader(int nativePtr_) {
		nativePtr = nativePtr_;
	}

	public void dispose_native() {
		DataURIManager.getInstance().releaseLoader(this);
		// Set after removal from the manager so that a callback already posted sees isDead and
		// returns.
		nativePtr = -1;
	}

	private void onCallback_mainThread() {
		if (isDead()) return;
		if (!useLocalFilePathFlag) {
			native_loader_onCallback(nativePtr);
		}
	}

	public void load(String url_) {
		if (isDead()) return;
		if (url_ != null) {
			url = url_;
		}
		// ただ単にコールバックを呼ぶ。
		DataURIManager.getInstance().getUIHandler().post(new Runnable(){
			@Override
			public void run() {
				onCallback_mainThread();
			}});
	}

	public void useLocalFilePath(boolean value) {
		useLocalFilePathFlag = value;
	}

	////////////////////////////////////////////////////////////
	public final static int dummy = 12345;
	private native void native_loader_onCallback(int loaderNativePtr);
	private native void native_loader_onReadyToUseLocalFile(int loaderNativePtr, String filePath);
}
