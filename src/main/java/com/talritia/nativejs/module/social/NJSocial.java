/*
 * Bundles the Facebook, Twitter and LINE posting helpers into one script module backed by a native
 * object. The constructor builds each helper, routes each helper's finished callback to the native
 * side through nativeNotifyPostFinished with this module's native pointer, and only then creates
 * that native object. installTo, initJs and reset first call their native counterpart, then
 * forward to the helpers in the same order. resume forwards only to the Twitter and LINE helpers,
 * whose onResume reports a pending post as done.
 */
package com.talritia.nativejs.module.social;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.social.facebook.FacebookAPI;
import com.talritia.nativejs.module.social.line.LineAPI;
import com.talritia.nativejs.module.social.twitter.TwitterAPI;
import com.talritia.util.ExActivity;

public class NJSocial extends NJModule {
	static public final String NAME = "Social";
	private ExActivity activity = null;
	/**
	 * Base for the helpers, in which every lifecycle method does nothing unless overridden; as an
	 * inner class, each instance is tied to one NJSocial.
	 */
	public class SubModule
	{
		public void installTo(NativeJS.JSContext ctx) {}
		public void initJs(NativeJS.JSContext ctx) {}
		public void start() {}
		public void reset() {}
		public void pause() {}
		public void resume() {}
		public void destroy() {}
	}
	
	ExActivity getActivity(){ return activity; }
	FacebookAPI facebook;
	public FacebookAPI getFacebookAPI(){return facebook;}
	TwitterAPI twitter;
	public TwitterAPI getTwitterAPI(){return twitter;}
	LineAPI line;
	public LineAPI getLineAPI(){return line;}

	public NJSocial(ExActivity activity) {
		this.activity = activity;
		
		facebook = new FacebookAPI(this, activity);
		facebook.setCallback(new FacebookAPI.Callback() {
			@Override
			public void onFinished(int clientPtr, int requestId, boolean cancel) {
				// getNativePtr() is read when the post finishes, not when the callback is built,
				// so it sees the pointer set at the end of the constructor.
				nativeNotifyPostFinished(getNativePtr(), clientPtr, requestId, cancel);
			}
		});
		
		twitter = new TwitterAPI(this, activity);
		twitter.setCallback(new TwitterAPI.Callback() {
			@Override
			public void onFinished(int clientPtr, int requestId, boolean cancel) {
				nativeNotifyPostFinished(getNativePtr(), clientPtr, requestId, cancel);
			}
		});
		
		line = new LineAPI(this, activity);
		line.setCallback(new LineAPI.Callback() {
			@Override
			public void onFinished(int clientPtr, int requestId, boolean cancel) {
				nativeNotifyPostFinished(getNativePtr(), clientPtr, requestId, cancel);
			}
		});
		
		setNativePtr(nativeConstructor());
	}

    @Override
    public String getName() {
        return NAME;
    }

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
		
		facebook.installTo(ctx);
		twitter.installTo(ctx);
		line.installTo(ctx);
	}

	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
		
		facebook.initJs(ctx);
		twitter.initJs(ctx);
		line.initJs(ctx);
	}

	@Override
	public void reset() {
		nativeReset(getNativePtr());
		
		facebook.reset();
		twitter.reset();
		line.reset();		
	}
	
	@Override
	public void resume() {
		twitter.onResume();
		line.onResume();
	}

	private native int nativeConstructor();
	private native void nativeInstallTo(int ptr, int ctx);
	private native void nativeInitJs(int ptr, int ctx);
	private native void nativeReset(int ptr);
	private native void nativeNotifyPostFinished(int ptr, int clientPtr, int requestId, boolean cancel);
}
