/*
 * Exposes a sound module to a JavaScript context, with the native peer doing the script-facing
 * work. The constructor creates that peer, initializes PlayerManager with the activity and
 * registers for the activity's key-action events. installTo, initJs and reset hand the peer
 * pointer, plus the JS context's pointer for the first two, to native code. pause and resume go
 * straight to the PlayerManager singleton.
 */
package com.talritia.nativejs.module.sound;

import android.view.KeyEvent;

import com.talritia.audio.android.PlayerManager;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.util.ExActivity;

public class NJSound extends NJModule  implements ExActivity.IEventListener {
	
	public static final String NAME="Sound";

	@Override
	public String getName() {
		return NAME;
	}

	
	private ExActivity activity;
	
	public NJSound(ExActivity activity) {
		// The peer is created before anything else so that getNativePtr is valid for every later
		// forwarding call.
		setNativePtr(nativeConstructor());
		this.activity = activity;
		PlayerManager.initialize(this.activity);
		this.activity.addEventListener("ExActivity.keyAction", this);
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
	public void reset(){
		nativeReset(getNativePtr());
	}

	
	@Override
	public void pause() {
		PlayerManager.getInstance().pause();
	}
	
	@Override
	public void resume() {
		PlayerManager.getInstance().resume();
	}
	
	@Override
	public void listen(String event, ExActivity.EventValue value) {
		if (event.equals("ExActivity.keyAction")) {
			Object code = value.get("code");
			
			// KEYCODE_POWER is autoboxed to an Integer, so only an Integer stored under "code" can
			// match.
			if (code.equals(KeyEvent.KEYCODE_POWER)) {
				
			}
		}
	}

	// native methods
	
	private native void nativeInstallTo(int ptr, int ctxPtr);
	private native void nativeInitJs(int ptr, int ctxPtr);
	private native int nativeConstructor();
	private native void nativeReset(int ptr);
}
