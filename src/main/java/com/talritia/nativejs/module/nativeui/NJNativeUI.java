/*
 * Shows JavaScript-style alert, confirm, prompt and picker dialogs with Android's AlertDialog and
 * sends each answer back to native code. Each *_native method builds a Request holding the
 * caller's request id and kind, registers it as both click and cancel listener, and shows the
 * dialog without waiting. When the user answers, Request.onClick turns the button or row into a
 * string and passes it with the same id to nativeNotifyUserResponse, so native code matches
 * answers to requests by id.
 */
package com.talritia.nativejs.module.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.view.NJView;

import java.util.Arrays;
import java.util.List;

public class NJNativeUI extends NJModule {

	public static final String NAME = "NativeUI";
	
	/**
	 * NONE is the kind of a fresh Request; onClick sends nothing for it.
	 */
	enum RequestType {
		NONE,
		ALERT,
		CONFIRM,
		PROMPT,
		PICKER
	}
	
	// dialog click時のリスナー
	class Request implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		/**
		 * Extra state per kind: the EditText for PROMPT and the item list for PICKER. onClick
		 * reads it only for PROMPT.
		 */
		public Object data = null;
		public int requestId = 0;
		public RequestType type = RequestType.NONE;

		/**
		 * How each result is encoded: ALERT sends "", CONFIRM sends "true" or "false", PROMPT
		 * sends the entered text or "null", and PICKER sends the tapped index as decimal, e.g.
		 * "2". Each Request serves exactly one dialog. Back or an outside tap answers as the
		 * negative button: "", "false", "null", or "-2" for a picker.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String result = "";
			
			switch (type) {
			case ALERT:
				// nativeへ返答を送る
				nativeNotifyUserResponse(getNativePtr(), requestId, result);
				break;
				
			case CONFIRM:
				// Anything other than OK, including the -2 that onCancel passes, counts as false.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					result = "true";
				} else {
					result = "false";
				}
				
				// nativeへ返答を送る
				nativeNotifyUserResponse(getNativePtr(), requestId, result);
				break;
				
			case PROMPT:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The text is read at click time, so edits made after the dialog opened are
					// included. The cast relies on prompt_native storing its EditText here.
					EditText text = (EditText)data;
					result = text.getText().toString();
				} else {
					result = "null";
				}
				
				// nativeへ返答を送る
				nativeNotifyUserResponse(getNativePtr(), requestId, result);
				break;
				
			// A single-choice list stays open after a row tap, so the dialog is dismissed here
			// once the index has been sent.
			case PICKER:
				// nativeへ返答を送る
				nativeNotifyUserResponse(getNativePtr(), requestId, Integer.toString(which));
				
				// dialog閉じる
				dialog.dismiss();
				break;
			default:
				break;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Routing cancel through onClick keeps one encoding for both paths.
			onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
		
	}

	private Context ctx = null;
	
	@SuppressWarnings("unused")
	private NJView viewModule = null;
	
	/**
	 * ctx builds every dialog; the native handle is obtained last, after both fields are set.
	 */
	public NJNativeUI(Context ctx_, NJView viewModule_) {
		super();
		ctx = ctx_;
		viewModule = viewModule_;
		setNativePtr(nativeConstructor());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}
	
	/**
	 * Only an OK button is offered, and OK or cancel both report the empty string.
	 */
	public void alert_native(final String message, int requestId) {
		final Request req = new Request();
		req.requestId = requestId;
		req.type = RequestType.ALERT;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("alert");
		builder.setMessage(message);
		builder.setPositiveButton("OK", req);
		builder.setOnCancelListener(req);
		builder.create();
		builder.show();
	}
	
	/**
	 * Both buttons share one Request, so which alone tells OK from Cancel.
	 */
	public void confirm_native(final String message, int requestId) {
		
		final Request req = new Request();
		req.requestId = requestId;
		req.type = RequestType.CONFIRM;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(message);
		builder.setNegativeButton("キャンセル", req);						//第二引数がDialogInterface.OnClickListener型の場合、このリスナーは、ボタンを押した時に必ず呼び出されます。
		builder.setPositiveButton("OK", req);								//これによってconfirmメソッドにおける、キャンセルボタンを押した時の戻り値をtrueかfalseで処理することが可能となります。
		builder.setOnCancelListener(req);
		builder.create();
		builder.show();
	}
	
	public void prompt_native(final String message, final String defaultValue, int requestId) {
		
		final Request req = new Request();
		req.requestId = requestId;
		req.type = RequestType.PROMPT;
		
		//	EditText作成
		EditText inputText = new EditText(ctx);
		// The prompt opens prefilled with defaultValue, which the user may keep or edit.
		inputText.setText(defaultValue);
		//	ClickListnerにリクエストに渡す
		req.data = inputText;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(message);
		builder.setView(inputText);
		builder.setNegativeButton("キャンセル", req);
		builder.setPositiveButton("OK", req);
		builder.setOnCancelListener(req);
		builder.create();
		builder.show();
	}
	
	/**
	 * Returns once the dialog is shown; the chosen index arrives later through onClick.
	 */
	public void picker_native(String[] itemList, int selectedIndex, int requestId) {
		
		final Request req = new Request();
		req.requestId = requestId;
		req.type = RequestType.PICKER;
		
		final List<String> list = Arrays.asList(itemList);
		req.data = list;
		
		// ArrayAdapterを作成
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_singlechoice);
		
        // 配列の数だけ ArrayAdapterにAddしていく
        int len = itemList.length;
        // Rows are added in itemList order, so a tapped position equals its index in itemList.
        for (int i=0; i<len; i++){
            arrayAdapter.add(itemList[i]);
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// selectedIndex marks the row checked at first; -1 checks none. which in onClick is a
		// position in itemList, or -2 when the picker is cancelled.
		builder.setSingleChoiceItems(arrayAdapter, selectedIndex, req);
		builder.setOnCancelListener(req);
		builder.create();
		builder.show();
	}
	
	// native メソッド定義 //
	private native int nativeConstructor();
	
	private native void nativeInstallTo(int nativePtr, int ctxPtr);
	
	private native void nativeInitJs(int nativePtr, int ctxPtr);
	
	/**
	 * One channel serves all four kinds; requestId ties the string value to the call that opened
	 * the dialog.
	 */
	private native void nativeNotifyUserResponse(int nativePtr, int requestId, String value);
	
	private native void nativeReset(int nativePtr);
}
