package com.talritia.nativejs.module.social.line;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.module.social.NJSocial;
import com.talritia.util.ExActivity;

public class LineAPI extends NJSocial.SubModule {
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
	
	public LineAPI(NJSocial jsSocial, ExActivity activity) {
		jsSocial.super();
		this.activity = activity;
		
		// A main-looper handler, so the failure report runs on the UI thread after
		// postMessage_native has returned.
		handler = new Handler(Looper.getMainLooper());
	}
	
	public void postMessage_native(String message, int clientPtr, int requestId)
	{
		currentRequest = new Request();
		currentRequest.clientPtr = clientPtr;
		currentRequest.requestId = requestId;

		boolean ok = false;
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + message));
			activity.startActivity(intent);
			ok = true;
		}catch(Exception e){

		}
		if( !ok ){
			// LINE could not be opened: report the request as cancelled
			final Request request = currentRequest;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFinished(request.clientPtr, request.requestId, true);
					}
					// Clears only if no newer post has replaced this request in the meantime.
					if (currentRequest == request) {
						currentRequest = null;
					}
				}
			});
		}
	}
	
	public void onResume() {
		if (callback != null && currentRequest!=null) {
			callback.onFinished(currentRequest.clientPtr, currentRequest.requestId, false);
		}
		currentRequest = null;
	}
}
