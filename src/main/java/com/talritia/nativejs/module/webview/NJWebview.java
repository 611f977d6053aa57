/*
 * Exposes an Android web view to the NativeJS script engine as the "Webview" module. The native
 * side holds the pointer returned by nativeConstructor and calls the *_native methods to create,
 * place, show, navigate and script the view. NJWebViewClient sends page start, finish and error
 * events back to native code. The page answers through the JSInterface bridge, installed under
 * JS_INTERFACE_NAME. That bridge can pass messages, return results for evalJS_native and, for
 * file: pages, run script in the engine. Each direction of evaluation blocks its calling thread on
 * a Mutex until the other side hands back a result.
 */
package com.talritia.nativejs.module.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.view.NJViewActivity;
import com.talritia.nativejs.module.webview.android.NJWebView;
import com.talritia.util.DebugUtil;
import com.talritia.util.Mutex;

public class NJWebview extends NJModule {

	public final static String NAME = "Webview";
	/**
	 * Name under which the bridge object appears in page script. evalJS_native builds its calls
	 * from this name, while sendMessage_native spells it out literally.
	 */
	private static String JS_INTERFACE_NAME = "herlock";

	private FrameLayout.LayoutParams layoutParams;

	private Activity activity;
	private NativeJS njs;

	private NJWebView _view;

	private Handler uiHandler;

	/**
	 * URL of the last page that failed. Start, finish and navigation callbacks for this URL are
	 * muted, so a failed load reports only its error.
	 */
	private String latestErrorURL = "";
	// The page the web view shows, set on the UI thread as it starts; the bridge reads it.
	private volatile String pageURL = "";

	public NJWebview(Activity newActivity, NativeJS nativeJs) {
		activity = newActivity;
		njs = nativeJs;
		uiHandler = new Handler(Looper.getMainLooper());
		// Native peer whose pointer every native call below passes back.
		setNativePtr(nativeConstructor());
	}

	/**
	 * Builds the view on the first call and reuses it afterwards, so every *_native method works
	 * on one shared instance. layoutParams defaults to filling the parent.
	 */
	public NJWebView getView() {
		if (_view == null) {
			_view = new NJWebView(activity);
			if (layoutParams == null)
				layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
			_view.setLayoutParams(layoutParams);
			NJWebViewClient client = new NJWebViewClient();
			_view.setWebViewClient(client);
			_view.setWebChromeClient(new WebChromeClient());
			// The bridge must be added before pages load, or their scripts cannot see it.
			_view.addJavascriptInterface(new JSInterface(), JS_INTERFACE_NAME);
			_view.getSettings().setDatabaseEnabled(true);

			// localStorage 를 위한 옵션
			String databasePath = activity
					.getApplicationContext()
					.getDir("webview_localStorage",
							Context.MODE_PRIVATE)
					.getPath();
			_view.getSettings().setDomStorageEnabled(true);
			_view.getSettings().setDatabasePath(databasePath);

			_view.getSettings().setLoadWithOverviewMode(true);
			_view.getSettings().setJavaScriptEnabled(true);
		}

		return _view;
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
	public void start() {
		super.start();

	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void reset() {
		// Removal is posted to the main thread because view hierarchy changes happen there.
		// nativeReset runs at once and does not wait for the removal.
		if (activity instanceof NJViewActivity) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((NJViewActivity) activity).getContainer()
							.removeView(getView());
				}
			});
		}
		nativeReset(getNativePtr());
	}

	public void load_native(String url) {
		// Clearing the URL means a retry of a URL that failed before is reported normally again.
		latestErrorURL = "";
		getView().loadUrl(url);
	}

	public String getURL_native() {
		return getView().getUrl();
	}

	public void show_native() {
		// The parent check keeps the view from being added twice, which Android rejects. Focus and
		// relayout then apply any rectangle set earlier with setLayout_native.
		if (getView().getParent() == null
				&& activity instanceof NJViewActivity) {
			((NJViewActivity) activity).getContainer().addView(getView());
			getView().requestFocus(View.FOCUS_DOWN);
			getView().relayout();
		}
	}

	public void hide_native() {
		if (activity instanceof NJViewActivity) {
			((NJViewActivity) activity).getContainer().removeView(getView());
		}
	}

	public void reload_native() {
		getView().reload();
	}

	public void goForward_native() {
		getView().goForward();
	}

	public void goBack_native() {
		getView().goBack();
	}

	public int[] getLayout_native() {
		// Order is left, top, width, height, matching the arguments of setLayout_native.
		return new int[] { getView().getLeft(), getView().getTop(),
				getView().getWidth(), getView().getHeight() };
	}

	public void setLayout_native(int x, int y, int width, int height) {
		// LayoutRect is an inner class of NJWebView, so it needs a view instance to be created.
		getView().setLayoutRect(getView().new LayoutRect(x, y, width, height));
	}

	// Runs the script in the page and blocks until the page reports the result back.
	public String evalJS_native(String script) {
		// Backslashes are escaped first, then quotes and line breaks, so the script survives
		// inside the double-quoted eval argument; for example a="x" becomes a=\"x\".
		script = script.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// The eval result is turned into a string with "" + and passed to setEvalJSResult; a
		// thrown error becomes the value of the catch block instead.
		final String source = JS_INTERFACE_NAME
				+ ".setEvalJSResult( \"\" + eval(\"try{ " + script
				+ " } catch(e) { e } ;\") );";
		String retResult = null;

		// The lock is held across the load and the wait, so only one evaluation is pending at a
		// time. The bridge's setEvalJSResult takes the same lock to store the result and wake this
		// thread.
		synchronized (evalJSMutex) {
			DebugUtil.StopWatch sw = new DebugUtil.StopWatch("evalJS");
			sw.push("start---------------");

			// The outer try in the javascript: URL also reports, as a string, an error raised
			// outside the eval.
			getView().loadUrl(
					"javascript:try{" + source + "}catch(e){ "
							+ JS_INTERFACE_NAME
							+ ".setEvalJSResult(''+e); }");

			try {
				evalJSResult = null;
				evalJSMutex.waitDebug();
				sw.push("end---------------");
				retResult = evalJSResult;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Null means no value was stored before the wait ended, or the wait threw an exception.
		if (retResult == null) {
			retResult = "Error: timeout.";
		}
		return retResult;
	}

	private Mutex evalJSMutex = new Mutex("evalJS");;
	private String evalJSResult;

	/**
	 * Called from page script through JSInterface. Waking all waiters releases the thread blocked
	 * in evalJS_native.
	 */
	public void setEvalJSResult(String result) {
		synchronized (evalJSMutex) {
			evalJSResult = result;
			evalJSMutex.notifyAllDebug();
		}
	}

	public void sendMessage_native(String message) {
		// Escape the message so it stays inside the single-quoted JS string literal.
		String escaped = message == null ? null : message.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// The call runs only if the page has a window.herlock object. A null message arrives as
		// the text null.
		getView().loadUrl("javascript:if(window.herlock)window.herlock.onMessage('"+escaped+"');");
	}

	/**
	 * Carries a page message to native code. sendMessage posts it through uiHandler, so
	 * nativeNotifyOnMessage runs on the main thread rather than on the bridge thread.
	 */
	class NotifyOnMessage implements Runnable {

		private String message;

		public NotifyOnMessage(final String msg) {
			message = msg;
		}

		@Override
		public void run() {
			nativeNotifyOnMessage(getNativePtr(), message);
		}

	}

	/**
	 * WebView calls these methods from page script on a background thread, not on the main thread.
	 */
	class JSInterface {
		@JavascriptInterface
		public void sendMessage(String message) {
			uiHandler.post(new NotifyOnMessage(message));
		}

		@JavascriptInterface
		public void setEvalJSResult(String value) {
			NJWebview.this.setEvalJSResult(value);
		}

		// Only the app's own local (file:) pages may run script in the engine; other pages get null.
		@JavascriptInterface
		public String evalJS(String source) {
			// pageURL is set as each page starts, so the check follows the page being loaded. An
			// https page, for example, gets null.
			if (!pageURL.startsWith("file:")) {
				return null;
			}
			// The lock serializes bridge evaluations, and evaluateCallback takes the same lock to
			// set the result and notify. The return value is the engine's result, or "" if the
			// wait ended with an exception before the callback.
			synchronized (evalNJSMutex) {
				evalNJSResult = "";
				njs.evaluateScript(source, evaluateCallback);
				try {
					evalNJSMutex.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return evalNJSResult;
			}
		}
	}

	private Mutex evalNJSMutex = new Mutex("evalNJS");
	private String evalNJSResult = "";
	
	/**
	 * Shared by all bridge evaluations; it wakes the thread waiting in JSInterface.evalJS.
	 */
	NativeJS.EvaluateJSCallback evaluateCallback = new NativeJS.EvaluateJSCallback() {
		@Override
		public void onComplete(String result) {
			synchronized (evalNJSMutex) {
				evalNJSResult = result;
				evalNJSMutex.notifyAll();
			}
		}
	};

	class NJWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Finish events for the URL that last failed are skipped, so native code sees only the
			// error.
			if (!latestErrorURL.equals(url)) {
				Log.i("WebView", "page finished " + url);
				super.onPageFinished(view, url);
				nativeNotifyFinishedLoading(getNativePtr(), url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!latestErrorURL.equals(url)) {
				Log.i("WebView", "should start " + url);
				// Native code decides navigation: true lets the WebView load the URL itself by
				// returning false, and false blocks it. A URL that last failed is blocked without
				// asking.
				boolean result = nativeNotifyStartLoading(getNativePtr(), url);
				if (result) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before the error check, so the bridge's file: check follows every page start,
			// including a failed URL.
			pageURL = url;
			if (!latestErrorURL.equals(url)) {
				Log.i("WebView", "page start " + url);
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.e("WebView", description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			nativeNotifyError(getNativePtr(), description);
			// Stopping the load and recording the URL mutes the start and finish callbacks that
			// follow for it.
			view.stopLoading();
			latestErrorURL = failingUrl;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.i("WebView", "load " + url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load instead of proceeding.
			handler.cancel();
		}

	}

	/*****************************************************
	 * NDK
	 *****************************************************/

	private native int nativeConstructor();

	private native void nativeReset(final int nativePtr);

	private native void nativeInstallTo(final int nativePtr,
			final int jscontextPtr);

	private native void nativeInitJs(final int nativePtr,
			final int jsContextPtr);

	private native boolean nativeNotifyStartLoading(final int nativePtr,
			final String url);

	private native void nativeNotifyError(final int nativePtr,
			final String errorMessage);

	private native void nativeNotifyFinishedLoading(final int nativePtr,
			final String url);

	private native void nativeNotifyOnMessage(final int nativePtr,
			final String message);
}
