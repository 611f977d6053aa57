/*
 * Wires the DevTools module into the engine. The native object created in the constructor handles
 * install, JavaScript setup and reset. start prepares the WebSocket server class with the engine's
 * handler and then, on that handler, loads the DevTools script if a URL was given. pause, resume
 * and destroy do nothing.
 */
package com.talritia.nativejs.module.devtools;

import android.app.Activity;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.devtools.inspector.server.WebsocketServer;

/**
 * DevTools API
 */
public class NJDevTools extends NJModule {

    public final static String NAME = "DevTools";


    public NJDevTools(NativeJS njs_, Activity ctx_) {
        // Passing null leaves devtoolsJsURL unset, so start loads no script.
        this(njs_, ctx_, null);
    }
    public NJDevTools(NativeJS njs_, Activity ctx_, String devtoolsJsURL_) {
        njs = njs_;
        activity = ctx_;
        devtoolsJsURL = devtoolsJsURL_;

        setNativePtr(nativeConstructor());
    }
    private NativeJS njs;
    private Activity activity;
    private String devtoolsJsURL;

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
    public void start() {
        // Only the first call in the process sets the shared handler; later calls, from this or
        // another module, keep the first one.
        WebsocketServer.initialize(njs.getHandler());

        njs.getHandler().post(new Runnable() { 
            @Override 
                public void run(){ 
                    // DevTools用スクリプトを読み込む
                    if(devtoolsJsURL != null) {
                        // Builds a JavaScript statement such as new Script( "devtools.js" ); and
                        // runs it through the engine.
                        njs.executeScript("new Script( \"" + devtoolsJsURL + "\" );");
                    }
                } 
        });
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

    //--------------------------------------------------------------------------------
    // native methods
    private native int nativeConstructor();
    private native void nativeInstallTo(int ptr, int ctxPtr);
    private native void nativeInitJs(int ptr, int ctxPtr);

    private native void nativeReset(int ptr);
}
