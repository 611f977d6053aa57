/*
 * Checks the native UI module's four dialog kinds. Each alert, confirm, prompt or picker call
 * shows an AlertDialog. The user's answer, or a cancel, reaches the engine as one
 * nativeNotifyUserResponse call carrying the module pointer, the request id and the answer as a
 * string. A fresh app and pointer are set up before each test.
 */
package com.talritia.nativejs.module.nativeui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NJNativeUITest {
	RunningApp app;
	NJNativeUI ui;
	int ptr;

	@Before
	public void startTheApp() throws Exception {
		app = RunningApp.start();
		ui = app.module(NJNativeUI.class);
		ptr = app.ptr(ui);
	}

	static void press(int button) {
		// Clicks a button of the most recently shown dialog, then idles so its native call is
		// logged before the next dialog opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		RunningApp.idle();
	}

	@Test
	public void eachDialogHandsTheUsersAnswerToTheEngineWithItsRequestId() throws Exception {
		ui.alert_native("Saved", 1);
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		ui.confirm_native("Quit?", 2);
		press(DialogInterface.BUTTON_POSITIVE);
		ui.prompt_native("Name?", "Ann", 3);
		EditText text = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The prompt starts filled with the default Ann; appending gives Anna, which must be the
		// reported text.
		text.append("a");
		press(DialogInterface.BUTTON_POSITIVE);
		ui.picker_native(new String[] { "easy", "normal", "hard" }, 1, 4);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker opens with the given index checked, and a tap on item 2 must report the
		// index, not the label.
		assertEquals(1, picker.getListView().getCheckedItemPosition());
		shadowOf(picker).clickOnItem(2);
		RunningApp.idle();

		// Answers by kind: the alert reports empty, the confirm true, the prompt its text and the
		// picker the chosen index.
		assertEquals(Arrays.asList("NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 1, \"\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 2, \"true\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 3, \"Anna\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 4, \"2\")"), app.calls());
	}

	@Test
	public void cancellingADialogAnswersAsItsNegativeButtonDoes() throws Exception {
		ui.confirm_native("Quit?", 5);
		press(DialogInterface.BUTTON_NEGATIVE);
		ui.prompt_native("Name?", "Ann", 6);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Back dismisses an alert or a picker as cancelling it.
		ui.alert_native("Saved", 7);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ui.picker_native(new String[] { "easy", "hard" }, 0, 8);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		RunningApp.idle();

		// Cancel answers by kind: the confirm reports false, the prompt the string null, the alert
		// empty as OK does, and the picker -2.
		assertEquals(Arrays.asList("NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 5, \"false\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 6, \"null\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 7, \"\")",
				"NJNativeUI.nativeNotifyUserResponse(" + ptr + ", 8, \"-2\")"), app.calls());
	}
}
