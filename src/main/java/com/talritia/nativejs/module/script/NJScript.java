/*
 * Binds the "Script" module to a native object. The constructor creates that object and stores its
 * pointer, and every later call passes that pointer to native code, along with the JS context
 * pointer where one is needed. start also sets up the HTTP and data-URI loader managers with the
 * stored Android context and the handler from njs.
 */
package com.talritia.nativejs.module.script;

import android.content.Context;

import com.talritia.loader.datauri.DataURIManager;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.net.http.loader.HttpLoaderManager;

public class NJScript extends NJModule {

	public static final String NAME = "Script";

	Context ctx;

	public NJScript(Context ctx_) {
		// The native object is created first, so getNativePtr is valid for every later native
		// call.
		this.setNativePtr(nativeConstructor());
		ctx = ctx_;
	}

	@Override
	public String getName() {
		return NAME;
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
	public void start() {
		super.start();

		// Both loader managers are initialized through static calls with the same handler, and
		// this runs again on each start.
		HttpLoaderManager.initialize(this.ctx, njs.getHandler());
		DataURIManager.initialize(this.ctx, njs.getHandler());
	}
	
	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}

	private native int  nativeConstructor();
	private native void nativeInstallTo(int nativePtr, int jsContextPtr);
	private native void nativeInitJs(int nativePtr, int jsContextPtr);
	private native void nativeReset(int nativePtr);
}
