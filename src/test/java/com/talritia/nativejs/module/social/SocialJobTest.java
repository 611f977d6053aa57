package com.talritia.nativejs.module.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.ServiceModulesApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {
	@Test
	public void feedPostOpensASessionAndTheDialogWhoseAnswerReachesTheEngine() throws Exception {
		NJSocial social = ServiceModulesApp.module(ServiceModulesApp.start().get(), NJSocial.class);

		social.getFacebookAPI().postFeed_native("Title", "http://example.com/", "", "Text", 71, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String fields = shadowOf(dialog).getMessage().toString();
		assertTrue(fields, fields.contains("name: Title") && fields.contains("link: http://example.com/")
				&& fields.contains("description: Text") && !fields.contains("caption"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceModulesApp.awaitLine("NJSocial.nativeNotifyPostFinished", ", 71, 1, false");

		// The session stays open: the next post goes straight to the dialog.
		social.getFacebookAPI().postFeed_native("Again", "", "", "", 71, 2);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ServiceModulesApp.awaitLine("NJSocial.nativeNotifyPostFinished", ", 71, 2, true");
	}

	@Test
	public void twitterAndLinePostsOpenTheShareIntentAndFinishOnReturn() throws Exception {
		ActivityController<MainActivity> app = ServiceModulesApp.start();
		NJSocial social = ServiceModulesApp.module(app.get(), NJSocial.class);

		social.getTwitterAPI().postMessage_native("hello", 72, 1);
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("twitter://post?message=hello", intent.getDataString());
		app.pause().resume();
		ServiceModulesApp.awaitLine("NJSocial.nativeNotifyPostFinished", ", 72, 1, false");

		social.getLineAPI().postMessage_native("hi", 72, 2);
		assertEquals("line://msg/text/hi", shadowOf(app.get()).getNextStartedActivity().getDataString());
		app.pause().resume();
		ServiceModulesApp.awaitLine("NJSocial.nativeNotifyPostFinished", ", 72, 2, false");
	}
}
