/*
 * Hosts the script engine. onCreate starts SplashActivity and finishes when cache/njs/main.js is
 * missing, then registers the native modules, starts the engine and loads main.js. View URLs,
 * install referrers and notification taps arriving by intent are forwarded to scripts through the
 * NJApp module. An install referrer from the launch intent waits in installReferrer until a script
 * asks for it once. Lifecycle callbacks forward foreground, background, pause, resume and destroy
 * to the engine or NJApp, and mapped hardware keys go to scripts.
 */
package com.talritia.herlock.template;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.talritia.herlock.AssetInstaller;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.app.NJApp;
import com.talritia.nativejs.module.billing.NJBilling;
import com.talritia.nativejs.module.camera.NJCamera;
import com.talritia.nativejs.module.console.NJConsole;
import com.talritia.nativejs.module.cookie.NJCookie;
import com.talritia.nativejs.module.devtools.NJDevTools;
import com.talritia.nativejs.module.file.NJFile;
import com.talritia.nativejs.module.google_analytics.NJGoogleAnalytics;
import com.talritia.nativejs.module.local_notification.NJLocalNotification;
import com.talritia.nativejs.module.location.NJLocation;
import com.talritia.nativejs.module.media_assets.NJMediaAssets;
import com.talritia.nativejs.module.nativeui.NJNativeUI;
import com.talritia.nativejs.module.push.NJPush;
import com.talritia.nativejs.module.script.NJScript;
import com.talritia.nativejs.module.sensor.NJSensor;
import com.talritia.nativejs.module.social.NJSocial;
import com.talritia.nativejs.module.socket.NJSocket;
import com.talritia.nativejs.module.sound.NJSound;
import com.talritia.nativejs.module.storage.NJStorage;
import com.talritia.nativejs.module.timer.NJTimer;
import com.talritia.nativejs.module.video.NJVideo;
import com.talritia.nativejs.module.view.NJGL2View;
import com.talritia.nativejs.module.view.NJView;
import com.talritia.nativejs.module.view.NJViewActivity;
import com.talritia.nativejs.module.webview.NJWebview;
import com.talritia.nativejs.module.xhr.NJXhr;

import java.io.File;

public class MainActivity extends NJViewActivity {
	private static final int MENU_RELOAD = 1;
	private static final int MENU_EXIT = 2;

	private NativeJS njs;
	private NJApp app;

	private String url;

    /**
     * Holds the launch intent's referrer until a script sends getInstallReferrerOnce; cleared
     * after it is sent.
     */
    String installReferrer;

	@Override
	public NJGL2View createView() {
		return new NJGL2View(this);
	}

	public boolean isExistsAsset() {
		File assetDir = new File(this.getCacheDir(), AssetInstaller.NJS_DIR);
		boolean result = false;
		if (assetDir.isDirectory()) {
			// Only main.js is checked, so a partly extracted folder that has main.js counts as
			// installed.
			File main = new File(assetDir.getAbsolutePath(), "main.js");
			if (main.exists()) {
				result = true;
			}
		}
		return result;
	}

	// 文字列リテラルに埋め込むため、バックスラッシュとダブルクォートをエスケープする
	private static String escapeForMessage(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added for quotes are not doubled again;
		// example: a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// アセットが展開されていなければSplashActivityを起動する
		if (this.isExistsAsset() == false) {
			try {
				ClassLoader loader = this.getClassLoader();
				Class<?> splashClass = loader
						.loadClass(this.getPackageName() + ".SplashActivity");
				Intent intent = new Intent(this, splashClass);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				this.finish();
			}
		}

		// Modules that need others get them at construction: script goes to NJLocation, view to
		// NJNativeUI, and njs to NJWebview and NJDevTools; app is captured inline for the
		// callbacks below.
		njs = new NativeJS();
		NJScript script = new NJScript(this);
		njs.regigsterModule(script);
		njs.regigsterModule(new NJConsole());
		njs.regigsterModule(new NJTimer());
		njs.regigsterModule(app = new NJApp(this));
		njs.regigsterModule(new NJLocation(njs, script));
		NJView view = new NJView(this);
		njs.regigsterModule(view);
		njs.regigsterModule(new NJXhr(this));
		njs.regigsterModule(new NJSound(this));
		njs.regigsterModule(new NJSocket(this));
		njs.regigsterModule(new NJFile(this));
		njs.regigsterModule(new NJStorage(this));
		njs.regigsterModule(new NJNativeUI(this, view));
		njs.regigsterModule(new NJLocalNotification(this));
		njs.regigsterModule(new NJGoogleAnalytics(this));
        njs.regigsterModule(new NJSensor(this));
		njs.regigsterModule(new NJCookie(this));
		njs.regigsterModule(new NJSocial(this));
		njs.regigsterModule(new NJPush(this));
		njs.regigsterModule(new NJBilling(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY"));
		NJWebview webview = new NJWebview(this, njs);
		njs.regigsterModule(webview);
		njs.regigsterModule(new NJVideo(this));
		njs.regigsterModule(new NJCamera(this));
		njs.regigsterModule(new NJMediaAssets(this));
		njs.regigsterModule(new NJDevTools(njs, this));

        this.app.setMessageReciever(new NJApp.MessageReciever() {
            @Override
            public void onMessage(String message, int senderId) {
                // A referrer is delivered at most once: later requests find the field null and
                // send nothing.
                if(message.equals("getInstallReferrerOnce")) {
                    if(MainActivity.this.installReferrer != null) {
                        // The value is escaped so quotes or backslashes in the referrer cannot end
                        // the string literal early.
                        MainActivity.this.app.sendMessage("{type:\"install_referrer\", value:\"" + escapeForMessage(MainActivity.this.installReferrer) + "\"}");
                        MainActivity.this.installReferrer = null;
                    }
                }
            }
        });

		njs.start();
		url = "file://cache/main.js";

		njs.loadURL(url);

		Intent intent = getIntent();
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				// This local url shadows the field that holds the script address.
				String url = intent.getDataString();
				if (url != null) {
					this.app.notifyHandleOpenURL(url);
					Log.e("onCreate", intent.getDataString());
				}
			}
			// Started by InstallReferrerReceiver: kept until scripts request it through
			// getInstallReferrerOnce.
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				// Only stored here; scripts are not yet ready, so delivery waits for their
				// request.
				this.installReferrer = intent.getStringExtra("referrer");
			}
			// Started by tapping a local notification while the app was not running.
			if (intent.getAction().equals(NJLocalNotification.INTENT_ACTION)) {
				this.app.notifyReceiveNotification(intent.getExtras().getStringArray("data"));
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				String url = intent.getDataString();
				if (url != null) {
					if (app != null) {
						this.app.notifyHandleOpenURL(url);
					}
					Log.e("onNewIntent", intent.getDataString());
				}
			}
		}

		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(NJLocalNotification.INTENT_ACTION)) {

			// getExtras() returns null when the intent carries no extras.
			Bundle extras = intent.getExtras();
			String[] data = extras.getStringArray("data");
			this.app.notifyReceiveNotification(data);
		}

        if(intent != null && intent.getAction() != null) {
            if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");

                if(this.app != null) {
                    // When the activity is already running the referrer is sent immediately,
                    // without waiting for a script request.
                    this.app.sendMessage("{\"type\":\"install_referrer\", \"value\":\"" + escapeForMessage(referrer) + "\"}");
                } else {
                    this.installReferrer = referrer;
                }
            }
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		app.notifyEnterForeground();

	}

	@Override
	public void onResume() {
		super.onResume();
		njs.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		njs.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		app.notifyEnterBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		njs.destroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		String action = "release";
		// Any action other than ACTION_DOWN is reported as "release".
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			action = "press";
		}
		String keyName = null;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			keyName = "back";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			keyName = "up";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyName = "down";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyName = "left";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyName = "right";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			keyName = "center";
			break;
		case KeyEvent.KEYCODE_MENU:
			keyName = "menu";
			break;
		}

		// Only the seven mapped keys reach scripts; others go through the default dispatch.
		if (keyName == null) {
			return super.dispatchKeyEvent(event);
		}

		// NJApp's return value decides whether the key counts as consumed.
		return app.notifyHardwareButtonAction(action, keyName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_RELOAD, 0, "Reload");
		menu.add(0, MENU_EXIT, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RELOAD:
			njs.reload();
			break;
		case MENU_EXIT:
			// Sends the task to the background without finishing the activity, so the engine stays
			// alive.
			moveTaskToBack(true);
			break;
		}
		// Returns false even after handling a menu item.
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		// Asks scripts to collect garbage before the platform's own low-memory handling.
		njs.executeScript("app.gc()");
		super.onLowMemory();
	}
}
