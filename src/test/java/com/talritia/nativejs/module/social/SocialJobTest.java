/*
 * Checks posting from the engine through the social module. A feed post first starts a login
 * activity: a cancelled login ends the post as cancelled, while an accepted one opens a dialog
 * listing the fields, and the dialog's buttons end the post. The session then stays open for later
 * posts. The two message APIs start a VIEW intent with the message in its URL and end the post
 * when the activity resumes, or end it cancelled when no app can open it. Every outcome is read as
 * nativeNotifyPostFinished with two ids and a flag that is true for a cancel.
 */
package com.talritia.nativejs.module.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {
	@Test
	public void feedPostOpensASessionAndTheDialogWhoseAnswerReachesTheEngine() throws Exception {
		RunningApp app = RunningApp.start();
		NJSocial social = app.module(NJSocial.class);

		// A declined login finishes the post as cancelled; the next post asks to log in again.
		social.getFacebookAPI().postFeed_native("Title", "", "", "", 70, 1);
		// The login is answered by feeding RESULT_CANCELED back for the activity that the post
		// started.
		shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 70, 1, true");

		social.getFacebookAPI().postFeed_native("Title", "http://example.com/", "", "Text", 71, 1);
		// RESULT_OK logs in, after which the field dialog appears with no further step.
		shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String fields = shadowOf(dialog).getMessage().toString();
		// Empty fields must be left out: the empty caption may not appear, while name, link and
		// description do.
		assertTrue(fields, fields.contains("name: Title") && fields.contains("link: http://example.com/")
				&& fields.contains("description: Text") && !fields.contains("caption"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button finishes the post with flag false, meaning it was done.
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 71, 1, false");

		// The session stays open: the next post goes straight to the dialog.
		social.getFacebookAPI().postFeed_native("Again", "", "", "", 71, 2);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 71, 2, true");

		// A second post while the first dialog is open: each dialog answers for its own post.
		social.getFacebookAPI().postFeed_native("First", "", "", "", 71, 3);
		// The first dialog is kept before the second post opens its own dialog on top.
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		social.getFacebookAPI().postFeed_native("Second", "", "", "", 71, 4);
		// The older dialog is answered first and the newer one second. Post 3 must end as done and
		// post 4 as cancelled, so no answer may go to whichever post is latest.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 71, 3, false");
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 71, 4, true");
	}

	@Test
	public void twitterAndLinePostsOpenTheShareIntentAndFinishOnReturn() throws Exception {
		RunningApp app = RunningApp.start();
		NJSocial social = app.module(NJSocial.class);

		social.getTwitterAPI().postMessage_native("hello", 72, 1);
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The message is carried as a query parameter of the post URL.
		assertEquals("twitter://post?message=hello", intent.getDataString());
		// No result returns from the share app, so the post ends when the activity pauses and
		// resumes, reported as done.
		app.controller.pause().resume();
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 72, 1, false");

		social.getLineAPI().postMessage_native("hi", 72, 2);
		// The same VIEW pattern with the text as the last path segment of the URL.
		assertEquals("line://msg/text/hi", shadowOf(app.activity).getNextStartedActivity().getDataString());
		app.controller.pause().resume();
		RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 72, 2, false");
	}

	@Test
	public void postsWhoseAppCannotOpenFinishCancelledEachUnderItsOwnId() throws Exception {
		NJSocial social = RunningApp.start().module(NJSocial.class);
		// With checkActivities on, starting an activity that nothing resolves throws, as on a
		// device without the apps.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		// Two posts per API in a row: each failure must finish under its own id, with none lost or
		// merged.
		social.getLineAPI().postMessage_native("hi", 73, 1);
		social.getLineAPI().postMessage_native("hi", 73, 2);
		social.getTwitterAPI().postMessage_native("hello", 73, 3);
		social.getTwitterAPI().postMessage_native("hello", 73, 4);
		for (int id = 1; id <= 4; id++) {
			RunningApp.awaitLine(0, "NJSocial.nativeNotifyPostFinished(", ", 73, " + id + ", true");
		}
	}
}
