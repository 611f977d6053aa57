/*
 * Shares a text message by opening the Twitter app's post link, falling back to the web tweet
 * intent, and reports back through a callback keyed by clientPtr and requestId. Success is
 * reported by onResume once the user returns to the app. If neither link starts, a cancelled
 * report is posted to the main-thread handler.
 */
package com.talritia.nativejs.module.social.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.module.social.NJSocial;
import com.talritia.util.ExActivity;

public class TwitterAPI extends NJSocial.SubModule {
	ExActivity activity;
	
	Handler handler;
	
	public static interface Callback
	{
		void onFinished(int clientPtr, int requestId, boolean cancel);
	}
	Callback callback;
	public void setCallback(Callback c){callback = c;}
	
	class Request
	{
		public int clientPtr;
		public int requestId;
	}
	Request currentRequest;
	
	public TwitterAPI(NJSocial jsSocial, ExActivity activity) {
		jsSocial.super();
		this.activity = activity;
			
		handler = new Handler(Looper.getMainLooper());
	}
	
	public void postMessage_native(String message, int clientPtr, int requestId)
	{
		currentRequest = new Request();
		currentRequest.clientPtr = clientPtr;
		currentRequest.requestId = requestId;

		boolean ok = false;
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post?message=" + message));
			activity.startActivity(intent);
			ok = true;
		}catch(Exception e){
	
		}

		if( !ok ){
			// fall back to the web intent when the app is not available
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + message));
				activity.startActivity(intent);
				ok = true;
			}catch(Exception e){

			}
		}
		// Reached only when both launches threw; the report is posted rather than called directly,
		// so it arrives after this method returns.
		if( !ok ){
			final Request request = currentRequest;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFinished(request.clientPtr, request.requestId, true);
					}
					if (currentRequest == request) {
						currentRequest = null;
					}
				}
			});
		}
	}
	
	/**
	 * Any resume while a request is pending counts as a finished, not cancelled, post; with
	 * nothing pending it only clears the field.
	 */
	public void onResume() {
		if (callback != null && currentRequest!=null) {
			callback.onFinished(currentRequest.clientPtr, currentRequest.requestId, false);
		}
		currentRequest = null;
	}	
}
