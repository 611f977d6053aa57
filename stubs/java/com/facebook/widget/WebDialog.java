/*
 * Stand-in for the sign-in service's feed dialog (not served here): shows the post's fields in
 * a plain dialog with Share and Cancel; Share completes with the fields, Cancel with
 * FacebookOperationCanceledException. Nothing is posted anywhere.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here, so a null or closed one works, whereas the SDK's feed
		 * dialog builder throws for a session that is not open.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}

	private final AlertDialog dialog;

	WebDialog(Context context, final Bundle params, final OnCompleteListener listener) {
		StringBuilder text = new StringBuilder();
		for (String key : params.keySet()) {
			text.append(key).append(": ").append(params.getString(key)).append('\n');
		}
		dialog = new AlertDialog.Builder(context).setTitle("Feed").setMessage(text.toString().trim())
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onComplete(params, null);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
					}
				}).create();
	}

	public void show() {
		dialog.show();
	}
}
