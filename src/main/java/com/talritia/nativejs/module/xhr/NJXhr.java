package com.talritia.nativejs.module.xhr;

import android.content.Context;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.net.http.loader.HttpLoaderManager;

/**
 * The "Xhr" module: XMLHttpRequest. Its requests are loaded by HttpLoaderManager, as scripts are.
 */
public class NJXhr extends NJModule {
	public static final String NAME = "Xhr";

	private Context ctx;

	public NJXhr(Context ctx) {
		setNativePtr(nativeConstructor());
		this.ctx = ctx;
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
		HttpLoaderManager.initialize(this.ctx, njs.getHandler());
	}

	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}

	private native int nativeConstructor();
	private native void nativeInstallTo(int ptr, int ctxPtr);
	private native void nativeInitJs(int ptr, int ctxPtr);
	private native void nativeReset(int ptr);
}
