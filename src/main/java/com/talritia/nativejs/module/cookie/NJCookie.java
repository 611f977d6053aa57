/*
 * Lets JavaScript read cookies from the Android WebView cookie store. Native code does the
 * installing, setup and reset through the handle created in the constructor, and calls back into
 * get_native to fetch the cookie string for a domain.
 */
package com.talritia.nativejs.module.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

/** 
  * JavaScript Cookie API
  */
public class NJCookie extends NJModule {

    private Context ctx;

    public final static String NAME = "Cookie";

    public NJCookie(Context ctx_) {
        setNativePtr(nativeConstructor());
        ctx = ctx_;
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

    @Override
    public void reset() {
        nativeReset(getNativePtr());
    }

    //--------------------------------------------------------------------------------
    // Native Callbacks
    public String get_native(String domain) {
        // Asks the sync manager to sync before reading, so the store is brought up to date first.
        CookieSyncManager.getInstance().sync();
        // getCookie gives null when no cookie matches, so native callers must accept a null
        // string.
        return CookieManager.getInstance().getCookie(domain);
    }

    //--------------------------------------------------------------------------------
    // native methods
    private native int nativeConstructor();
    private native void nativeInstallTo(int ptr, int ctxPtr);
    private native void nativeInitJs(int ptr, int ctxPtr);

    private native void nativeReset(int ptr);
}
