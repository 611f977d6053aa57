/*
 * Exposes the JavaScript console through native code: the constructor creates a native object and
 * keeps its handle via setNativePtr, and installTo and initJs each pass that handle, with the
 * given context's handle, to the matching native call.
 */
package com.talritia.nativejs.module.console;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

/**
 * JavaScript console API
 */
public class NJConsole extends NJModule {
    public final static String NAME = "Console";

    public NJConsole() {
        setNativePtr(nativeConstructor());
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public void installTo(NativeJS.JSContext ctx) {
        nativeInstallTo(getNativePtr(), ctx.getNativePtr());
    }

    @Override
    public void initJs(NativeJS.JSContext ctx) {
        nativeInitJs(getNativePtr(), ctx.getNativePtr());
    }

    //--------------------------------------------------------------------------------
    // native methods
    private native int nativeConstructor();
    private native void nativeInstallTo(int ptr, int ctxPtr);
    private native void nativeInitJs(int ptr, int ctxPtr);
}
