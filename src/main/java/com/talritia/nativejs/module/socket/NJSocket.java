/*
 * Exposes a socket module to scripts through a native object, which is created on construction
 * along with initializing WebSocketManager with the given context. installTo, initJs and reset
 * each forward only to their native counterpart with the stored native pointer, and the first two
 * also pass the script context's native pointer.
 */
package com.talritia.nativejs.module.socket;

import android.content.Context;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.net.websocket.WebSocketManager;

public class NJSocket extends NJModule  {
	static public final String NAME = "Socket";
    private Context ctx = null;
	
	public NJSocket(Context ctx) {
		setNativePtr(nativeConstructor());
		this.ctx = ctx;
		WebSocketManager.initialize(ctx);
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
	public void reset() {
		nativeReset(getNativePtr());
	}

	private native int nativeConstructor();
	private native void nativeInstallTo(int ptr, int ctx);
	private native void nativeInitJs(int ptr, int ctx);
	private native void nativeReset(int ptr);
}
