/*
 * Exposes key-value storage to a JavaScript context through a native peer. The constructor creates
 * the peer and initializes KeyValueStorageManager with the given Context. Install, init and reset
 * only forward the peer pointer, and for the first two the JS context's pointer, to native code.
 */
package com.talritia.nativejs.module.storage;

import android.content.Context;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.storage.keyvalue.KeyValueStorageManager;

public class NJStorage extends NJModule {

	public static final String NAME = "Storage";

	@Override
	public String getName() {
		return NAME;
	}

	private Context ctx;

	public NJStorage(Context ctx) {
		setNativePtr(nativeConstructor());
		KeyValueStorageManager.initialize(ctx);
		this.ctx = ctx;
	}

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}

	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}

	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}

	// native bindings
	private native void nativeInstallTo(int ptr, int ctxPtr);

	private native void nativeInitJs(int ptr, int ctxPtr);

	private native int nativeConstructor();

	private native void nativeReset(int ptr);
}
