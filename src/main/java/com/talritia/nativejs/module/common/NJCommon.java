/*
 * Registers a module named Common with the NativeJS bridge; all its work is done by a native
 * object created in the constructor. installTo and initJs hand that object's pointer and the JS
 * context's pointer to native code. reset forwards to native code, and the other lifecycle hooks
 * do nothing.
 */
package com.talritia.nativejs.module.common;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

public class NJCommon extends NJModule{
    public static final String NAME = "Common";

    public NJCommon(){
        setNativePtr(nativeConstructor());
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

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void reset() {
        nativeReset(getNativePtr());
    }

    @Override
    public void destroy() {

    }

    private native int nativeConstructor();
    private native void nativeInstallTo(int ptr, int ctx);
    private native void nativeInitJs(int ptr, int ctx);
    private native void nativeReset(int ptr);
}
