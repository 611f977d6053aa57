package com.talritia.nativejs.module.app;

import android.app.Activity;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

/**
 * The "App" module: application events to scripts, and messages both ways. Events are posted to
 * the engine's handler, so those sent before the engine runs arrive once it has started.
 */
public class NJApp extends NJModule {
	public static final String NAME = "App";

	public interface MessageReciever {
		void onMessage(String message, int senderId);
	}

	private MessageReciever messageReciever;

	public NJApp(Activity activity) {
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
	public void reset() {
		nativeReset(getNativePtr());
	}

	public void setMessageReciever(MessageReciever reciever) {
		messageReciever = reciever;
	}

	/**
	 * Called by the engine when a script sends a message to the application.
	 */
	public void sendMessage_native(String message, int senderId) {
		if (messageReciever != null) {
			messageReciever.onMessage(message, senderId);
		}
	}

	public void sendMessage(final String message) {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				nativeNotifyMessage(getNativePtr(), message);
			}
		});
	}

	public void notifyHandleOpenURL(final String url) {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				nativeNotifyHandleOpenURL(getNativePtr(), url);
			}
		});
	}

	public void notifyReceiveNotification(final String[] data) {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				nativeNotifyReceiveNotification(getNativePtr(), data);
			}
		});
	}

	public void notifyEnterForeground() {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				nativeNotifyEnterForeground(getNativePtr());
			}
		});
	}

	public void notifyEnterBackground() {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				nativeNotifyEnterBackground(getNativePtr());
			}
		});
	}

	/**
	 * Runs the script's handler at once: its answer tells whether the key was handled.
	 */
	public boolean notifyHardwareButtonAction(String action, String keyName) {
		return nativeNotifyHardwareButtonAction(getNativePtr(), action, keyName);
	}

	private native int nativeConstructor();
	private native void nativeInstallTo(int ptr, int ctxPtr);
	private native void nativeInitJs(int ptr, int ctxPtr);
	private native void nativeReset(int ptr);
	private native void nativeNotifyMessage(int ptr, String message);
	private native void nativeNotifyHandleOpenURL(int ptr, String url);
	private native void nativeNotifyReceiveNotification(int ptr, String[] data);
	private native void nativeNotifyEnterForeground(int ptr);
	private native void nativeNotifyEnterBackground(int ptr);
	private native boolean nativeNotifyHardwareButtonAction(int ptr, String action, String keyName);
}
