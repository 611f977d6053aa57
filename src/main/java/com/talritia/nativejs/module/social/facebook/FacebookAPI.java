/*
 * Posts a feed story through a Facebook web dialog and reports the outcome to a callback keyed by
 * the caller's clientPtr and requestId. postFeed_native records the request in currentRequest. It
 * then shows the dialog at once if the active session is open; otherwise it builds and opens a new
 * session whose status callback shows the dialog once the state reaches OPENED. The dialog's
 * completion listener reports whether the post was cancelled and clears currentRequest. Activity
 * results are passed to the active session so that a login can finish.
 */
package com.talritia.nativejs.module.social.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.widget.WebDialog;
import com.talritia.nativejs.module.social.NJSocial;
import com.talritia.util.ExActivity;

import java.util.Arrays;

public class FacebookAPI extends NJSocial.SubModule {
	Facebook fb;
	ExActivity activity;
	
	public static interface Callback
	{
		void onFinished(int clientPtr, int requestId, boolean cancel);
	}
	Callback callback;
	public void setCallback(Callback c){callback = c;}
	
	String applicationId;
	public String getApplicationId(){return applicationId;}
	public void setApplicationId(String c){applicationId = c;}
	
	class Request
	{
		public int clientPtr;
		public int requestId;
	}
	Request currentRequest;
	
	public FacebookAPI(NJSocial jsSocial, ExActivity activity) {
		// SubModule is an inner class of NJSocial, so the enclosing instance must be given
		// explicitly to the superclass constructor.
		jsSocial.super();
		this.activity = activity;
		// The login activity's result is forwarded to the active session so it can finish opening;
		// the null check covers the case where no session is active.
		this.activity.addActivityResultListener(new ExActivity.IOnActivityResult () {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				Session sess = Session.getActiveSession();
				if (sess != null) {
					sess.onActivityResult(FacebookAPI.this.activity, requestCode, resultCode, data);
				}
			}
		});
	}
	
	public void postFeed_native(String name, String link, String caption, String description, int clientPtr, int requestId)
	{
		// The request is handed to the next dialog, which keeps it: a new call does not take
		// over the answer of a dialog still open.
		currentRequest = new Request();
		currentRequest.clientPtr = clientPtr;
		currentRequest.requestId = requestId;

		// An open active session is reused; otherwise a new session logs in.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			publishFeedDialog(name, link, caption, description);
			return;
		}
		
		String appId = "YOUR_FACEBOOK_APP_ID";
		Session session = new Session.Builder(activity).setApplicationId(appId).build();
		Session.setActiveSession(session);

		// Final copies let the status callback, which runs later, read this post's fields;
		// requestCopy keeps this call's request even if currentRequest is replaced.
		final String nameCopy = name;
		final String linkCopy = link;
		final String captionCopy = caption;
		final String descriptionCopy = description;
		final Request requestCopy = currentRequest;
		
		// Runs on every session state change. The dialog is shown when the session opens, not
		// again when an open session changes (a token update).
		session.addCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (exception != null) {
					exception.printStackTrace();
					// A failed or declined login finishes the post as cancelled.
					if (callback != null) {
						callback.onFinished(requestCopy.clientPtr, requestCopy.requestId, true);
					}
				}
				
				if( state == SessionState.OPENED ){
					publishFeedDialog(nameCopy, linkCopy, captionCopy, descriptionCopy);
				}
			}
		});

		Session.OpenRequest opr = new Session.OpenRequest(activity);
		// Login asks for basic_info with posts visible only to the user, trying single sign-on
		// first and falling back to another login if that is not available.
		opr.setDefaultAudience(SessionDefaultAudience.ONLY_ME);
		opr.setPermissions(Arrays.asList("basic_info"));
		opr.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		session.openForPublish(opr);
	}
	private void publishFeedDialog(String name, String link, String caption, String description)
	{
		Bundle params = new Bundle();
		// Null or empty fields are left out of the parameters instead of being sent as empty
		// strings.
		if( name!=null && name.length()>0 )params.putString("name", name);
		if( link!=null && link.length()>0 )params.putString("link", link);
		if( caption!=null && caption.length()>0 )params.putString("caption", caption);
		if( description!=null && description.length()>0 )params.putString("description", description);
		final Request request = currentRequest;

		WebDialog dialog = new WebDialog.
				FeedDialogBuilder(activity,
						Session.getActiveSession(),
						params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// Only a FacebookOperationCanceledException makes cancelled true;
								// an error of any other type reports false, the same as success.
								boolean cancelled = false;
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										cancelled = true;
									} else {
										cancelled = false;
									}
								}
								if (callback != null) {
									callback.onFinished(request.clientPtr, request.requestId, cancelled);
								}
								currentRequest = null;
							}
						}).build();
		dialog.show();
	}
}
