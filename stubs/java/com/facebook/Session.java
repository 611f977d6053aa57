/*
 * Stand-in for the sign-in service's Session (not served here, and no service to sign in to):
 * openForPublish starts the login screen for a result; the result, handed to onActivityResult,
 * opens the session (RESULT_OK, a user who accepts) or closes it with
 * FacebookOperationCanceledException (a user who declines), and tells each status callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private final Activity activity;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	private static final int LOGIN_REQUEST = 64206;
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private boolean loginPending;

	Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void openForPublish(OpenRequest request) {
		loginPending = true;
		request.activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (!loginPending || requestCode != LOGIN_REQUEST) {
			return false;
		}
		loginPending = false;
		state = resultCode == Activity.RESULT_OK ? SessionState.OPENED : SessionState.CLOSED;
		Exception exception = isOpened() ? null : new FacebookOperationCanceledException("login cancelled");
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
		return true;
	}
}
