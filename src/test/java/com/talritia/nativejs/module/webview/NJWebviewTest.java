/*
 * Tests the web view overlay module by playing the web view's side through Robolectric's
 * ShadowWebView. Each test starts a RunningApp, takes the NJWebview module and its pointer, and
 * calls the module's WebViewClient and the JSInterface it registers under the name herlock. Engine
 * notices are read from app.calls(), and messages sent to the page are read from the last URL the
 * web view was asked to load. An evalJS in either direction blocks one thread until another
 * answers, so each test runs the answering side on a second thread and keeps the main looper
 * idling.
 */
package com.talritia.nativejs.module.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.webview.android.NJWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.ScriptEvaluator;

/**
 * Robolectric's web view loads nothing: the tests call its client, history and the page's herlock
 * bridge as the web view and the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class NJWebviewTest {
	static final String PAGE = "http://localhost/page.html";

	/**
	 * Filled in again before each test by startTheApp.
	 */
	RunningApp app;
	NJWebview webview;
	int ptr;

	@Before
	public void startTheApp() throws Exception {
		app = RunningApp.start();
		webview = app.module(NJWebview.class);
		ptr = app.ptr(webview);
	}

	ShadowWebView page() {
		return shadowOf(webview.getView());
	}

	NJWebview.JSInterface bridge() {
		// The object the module registered on the web view under the name herlock, which a page
		// would call.
		return (NJWebview.JSInterface) page().getJavascriptInterface("herlock");
	}

	@Test
	public void theOverlayLoadsShowsLaysOutNavigatesAndReportsThePageToTheEngine() throws Exception {
		webview.load_native(PAGE);
		webview.show_native();
		NJWebView view = webview.getView();
		assertSame(app.activity.getContainer(), view.getParent());
		assertEquals(PAGE, page().getLastLoadedUrl());

		// Robolectric's web view takes no frame from a layout pass (its provider ignores setFrame),
		// so the rect is read where the layout pass takes it from, and getLayout_native reads 0s.
		webview.setLayout_native(10, 20, 300, 200);
		// The rect is kept as the layout params' left and top margins and their width and height.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertArrayEquals(new int[] { 10, 20, 300, 200 },
				new int[] { params.leftMargin, params.topMargin, params.width, params.height });
		assertEquals(4, webview.getLayout_native().length);

		WebViewClient client = page().getWebViewClient();
		// The start notice for the #next URL comes from this call; onPageStarted just below adds
		// no notice of its own, as the expected list shows.
		assertTrue("the stand-in engine answers no: the link is not followed",
				client.shouldOverrideUrlLoading(view, PAGE + "#next"));
		client.onPageStarted(view, PAGE, null);
		client.onPageFinished(view, PAGE);
		// The shadow keeps no history from loads, so each loaded page is pushed by hand for
		// goBack_native and goForward_native to walk.
		page().pushEntryToHistory(PAGE);
		// The error reaches the engine with its description only; the error code and the URL are
		// not passed on.
		client.onReceivedError(view, -2, "host lookup failed", PAGE + "#next");
		webview.reload_native();
		assertEquals(1, page().getReloadInvocations());
		webview.load_native(PAGE + "?stage=2");
		page().pushEntryToHistory(PAGE + "?stage=2");
		webview.goBack_native();
		assertEquals(PAGE, webview.getURL_native());
		webview.goForward_native();
		assertEquals(PAGE + "?stage=2", webview.getURL_native());
		// Reloading, loading and going back or forward add no engine notice, so the list ends at
		// the error.
		assertEquals(Arrays.asList("NJWebview.nativeNotifyStartLoading(" + ptr + ", \"" + PAGE + "#next\")",
				"NJWebview.nativeNotifyFinishedLoading(" + ptr + ", \"" + PAGE + "\")",
				"NJWebview.nativeNotifyError(" + ptr + ", \"host lookup failed\")"), app.calls());

		webview.hide_native();
		assertNull(view.getParent());
	}

	@Test
	public void aFailedPageIsNotReportedAsFinishedUntilANewLoad() throws Exception {
		webview.load_native(PAGE);
		WebViewClient client = page().getWebViewClient();
		client.onReceivedError(webview.getView(), -2, "host lookup failed", PAGE);
		// This finish follows an error, so it is not reported; the new load_native below clears
		// that, and the next finish is reported.
		client.onPageFinished(webview.getView(), PAGE);
		webview.load_native(PAGE);
		client.onPageFinished(webview.getView(), PAGE);
		assertEquals(Arrays.asList("NJWebview.nativeNotifyError(" + ptr + ", \"host lookup failed\")",
				"NJWebview.nativeNotifyFinishedLoading(" + ptr + ", \"" + PAGE + "\")"), app.calls());
	}

	@Test
	public void thePagesBridgeSendsMessagesToScriptsAndEvaluatesEngineScript() throws Exception {
		// The message reaches the engine through the main looper, hence the idle before the check.
		bridge().sendMessage("score=3");
		RunningApp.idle();
		assertEquals(Arrays.asList("NJWebview.nativeNotifyOnMessage(" + ptr + ", \"score=3\")"), app.calls());

		// The app's own page evaluates engine script; a page from elsewhere runs nothing there.
		WebViewClient client = page().getWebViewClient();
		// Evaluation depends on the URL of the started page: the app's asset page gets the
		// engine's answer, and the network page that follows gets null.
		client.onPageStarted(webview.getView(), "file:///android_asset/page.html", null);
		assertEquals("42", evalFromPage("6 * 7"));
		client.onPageStarted(webview.getView(), PAGE, null);
		assertNull(evalFromPage("6 * 7"));
	}

	/** The page calls evalJS on its own bridge thread and waits while the engine runs the script. */
	String evalFromPage(String script) throws Exception {
		// Runs on a pool thread because evalJS blocks until the engine answers on the main looper,
		// which the loop below idles for up to 5000 ms.
		CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> bridge().evalJS(script));
		for (long end = System.currentTimeMillis() + 5000; !result.isDone() && System.currentTimeMillis() < end;) {
			RunningApp.idle();
			Thread.sleep(5);
		}
		return result.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void scriptsSendMessagesToThePageAndEvaluateInIt() throws Exception {
		// The message is escaped into a single-quoted JavaScript string: the quote becomes \' and
		// the newline becomes \n.
		webview.sendMessage_native("it's\nhere");
		assertEquals("javascript:if(window.herlock)window.herlock.onMessage('it\\'s\\nhere');",
				page().getLastLoadedUrl());

		// The page answers through its bridge from its own thread, as a browser's script does.
		CompletableFuture.runAsync(() -> {
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
				String url = page().getLastLoadedUrl();
				// evalJS_native wraps the script in an eval inside a try, so a thrown error comes
				// back as the answer.
				if (url.contains("eval(\"try{ document.title } catch(e) { e } ;\")")) {
					bridge().setEvalJSResult("Stage 1");
					return;
				}
			}
		});
		assertEquals("Stage 1", webview.evalJS_native("document.title"));

		// A JavaScript engine runs each next javascript: URL as the page does, with the page's bridge.
		String answeredUrl = page().getLastLoadedUrl();
		// Answers the next two new javascript: URLs by running each in a ScriptEvaluator where
		// herlock.setEvalJSResult stores its argument in result, then passes result to the bridge.
		CompletableFuture.runAsync(() -> {
			String last = answeredUrl;
			for (long end = System.currentTimeMillis() + 5000, answered = 0; answered < 2 && System.currentTimeMillis() < end;) {
				String url = page().getLastLoadedUrl();
				if (!url.equals(last)) {
					Object page = new Object();
					ScriptEvaluator.eval(page, "var herlock = { setEvalJSResult: function(r) { result = r; } }, result");
					ScriptEvaluator.eval(page, url.substring("javascript:".length()));
					bridge().setEvalJSResult(ScriptEvaluator.eval(page, "result"));
					last = url;
					answered++;
				}
			}
		});
		// A two-line script must survive the module's escaping and give its last expression, 6 *
		// 7.
		assertEquals("42", webview.evalJS_native("var x = 6;\nx * 7"));
		// In JavaScript the literal is 'a\\b', a single backslash between a and b, and that text
		// must come back unchanged.
		assertEquals("a\\b", webview.evalJS_native("'a\\\\b'"));
	}
}
