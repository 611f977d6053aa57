/*
 * Requests a push registration id through GoogleCloudMessagingAPI and reports the outcome to
 * native code. generateDeviceToken_native hands the request id to gcm.register. The listener's
 * success and error callbacks wrap the id in a Runnable and post it to a main-looper Handler, so
 * the native notifications run on the main thread. destroy quits gcm after the base class's
 * teardown.
 */
package com.talritia.nativejs.module.push;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.push.android.GoogleCloudMessagingAPI;
import com.talritia.util.ExActivity;

public class NJPush extends NJModule {
	public static final String NAME = "Push";
	
	private String lisenceKey;
	
	private Handler uiHandler;
	private Activity activity;
	
	private GoogleCloudMessagingAPI gcm = null;
	/**
	 * Created as a field initializer, so it exists before the constructor passes it to the
	 * GoogleCloudMessagingAPI.
	 */
	GoogleCloudMessagingAPI.Listener gcmListener = new GoogleCloudMessagingAPI.Listener() {

		// Register successed
		@Override
		public void onComplete(int requestId, String registerId) {
			// The registration id and request id are copied into the Runnable because the native
			// call runs later on the main thread.
			uiHandler.post(new NotifyComplete(registerId, requestId));
		}

		// Register failed
		@Override
		public void onError(int requestId, Exception e) {
			uiHandler.post(new NotifyError(requestId, e));
		}

		// Push message received
		@Override
		public void onPush() {
			
		}
		
		// NativeJSのメインスレッドで実行
		class NotifyComplete implements Runnable {
			String registerId;
			int requestId;
			
			public NotifyComplete(String registerId_, int requestId_) {
				registerId = registerId_;
				requestId = requestId_;
			}

			@Override
			public void run() {
				// nativeに通知する
				nativeNotifyCompleteRegister(getNativePtr(), requestId, registerId);
			}
		}
		
		// NativeJSのメインスレッドで実行
		class NotifyError implements Runnable {
			Exception exception;
			int requestId;
			
			public NotifyError(int requestId_, Exception e) {
				requestId = requestId_;
				exception = e;
			}

			@Override
			public void run() {
				// nativeに通知する
				nativeNotifyErrorRegister(getNativePtr(), requestId, -1);
			}
		}
	};
	
	public NJPush(ExActivity act) {
		super();
		
		activity = act;
		
		// Bound to the main looper whatever thread constructs the module.
		uiHandler = new Handler(Looper.getMainLooper());
		
		setNativePtr(nativeConstructor());
		
		// GCM初期化
		gcm = new GoogleCloudMessagingAPI(activity, gcmListener);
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
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}

	@Override
	public void destroy() {
		super.destroy();
		gcm.quit();
	}
	
	/**
	 * Returns after starting registration; the outcome comes back through gcmListener tagged with
	 * this requestId.
	 */
	public void generateDeviceToken_native(int requestId) {
		String senderId = "YOUR_GCM_SENDER_ID";
		
		gcm.register(requestId, senderId);
	}

	private native int nativeConstructor();
	
	private native void nativeInstallTo(int nativePtr, int ctxPtr);
	
	private native void nativeInitJs(int nativePtr, int ctxPtr);
	
	private native void nativeNotifyCompleteRegister(int nativePtr, int requestId, String registerId);
	
	private native void nativeNotifyErrorRegister(int nativePtr, int requestId, int errorCode);
	
	private native void nativeReset(int nativePtr);
	
}
