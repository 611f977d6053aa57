/*
 * Registers the device with Google Cloud Messaging for the given sender id on a background thread,
 * then passes the returned token to the backend's push registration. Any failure in either step is
 * logged and yields null. The Context is held weakly so that the task does not keep it alive, and
 * onPostExecute drops the references once the task finishes.
 */
package com.talritia.mbaas.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.HerlockLog;

import java.lang.ref.WeakReference;

/**
 * 端末トークンをHerlockBackendSDKに送信する
 */
public class GCMRegisterTask extends AsyncTask<Void, Void, String> {

	/** Context */
	private WeakReference<Context> mContextRef;
	/** SenderID */
	private String senderId;

	public GCMRegisterTask(Context context, String senderId) {
		mContextRef = new WeakReference<>(context);
		this.senderId = senderId;
	}

	@Override
	protected String doInBackground(Void... params) {
		Context context = mContextRef.get();
		String token = null;
		try {
			token = GoogleCloudMessaging.getInstance(context).register(senderId);
			HerlockBackend.getInstance().getPush().registerPush(token);
		} catch (Exception ex) {
			ex.printStackTrace();
			HerlockLog.errorLog(ex.getMessage());
			token = null;
		}
		return token;
	}

	@Override
	protected void onPostExecute(String token) {
		mContextRef.clear();
		mContextRef = null;

		senderId = null;
	}

}
