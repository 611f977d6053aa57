package com.talritia.nativejs.module.push.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.CountDownLatch;

public class GoogleCloudMessagingAPI {
	
	public static interface Listener {
		void onComplete(int requestId, String regid);
		void onError(int requestId, Exception ex);
		void onPush();
	}

	private Handler handler;
	private Thread thread;
	Activity activity;
	private Listener listener;
	private Handler uiHandler;
	GoogleCloudMessaging gcm;
	
	public GoogleCloudMessagingAPI(Activity activity_, Listener listener_) {
		this.activity = activity_;
		this.listener = listener_;
		
		// The worker thread builds its own Looper and sets handler, so register() posts onto it
		// and the blocking gcm.register call never runs on the caller's thread. The constructor
		// waits until this thread has set handler.
		final CountDownLatch handlerSet = new CountDownLatch(1);
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				handler = new Handler();
				handlerSet.countDown();
				Looper.loop();
			}
		}, "GCM");
		this.thread.start();
		try {
			handlerSet.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		this.uiHandler = new Handler(Looper.getMainLooper());
		this.gcm = GoogleCloudMessaging.getInstance(activity);
	}
	
	public void register(int requestId, String senderId) {
		this.handler.post(new Register(requestId, senderId));
	}

	// Ends the worker thread; register does nothing afterwards.
	public void quit() {
		this.handler.getLooper().quit();
	}

	class Register implements Runnable {

		int requestId;
		String senderId;
		
		public Register(int requestId_, String senderId_) {
			this.requestId = requestId_;
			this.senderId = senderId_;
		}
		
		@Override
		public void run() {
			try {
				// Both listener callbacks run on the "GCM" worker thread, not the main thread.
				String regid = gcm.register(senderId);
				listener.onComplete(this.requestId, regid);
			} catch(Exception ex) {
				ex.printStackTrace();
				listener.onError(this.requestId, ex);
			}
		}
	}
}
