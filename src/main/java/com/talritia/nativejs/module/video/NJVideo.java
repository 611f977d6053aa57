/*
 * Backs a JavaScript video object with one NJVideoView, created on first use by getView. The
 * *_native methods, called from JS, act on that view. Load and error events flow back to native
 * code through the callback that getView installs. Showing and hiding add or remove the view in an
 * NJViewActivity container and do nothing for other activities. destroy releases the view's
 * player.
 */
package com.talritia.nativejs.module.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.video.android.NJVideoView;
import com.talritia.nativejs.module.view.NJViewActivity;

/**
 * depends on NJViewActivity
 */
public class NJVideo extends NJModule {

	public static final String NAME = "Video";

	@Override
	public String getName() {
		return NAME;
	}

	public NJVideo(Activity activity) {
		this.activity = activity;
		// Main-looper handler used by reset to post the view's removal onto the UI thread.
		this.uiHandler = new Handler(Looper.getMainLooper());
		setNativePtr(nativeConstructor());
	}

	public NJVideoView getView() {
		// The view is created once and keeps the same layout params, which default to filling the
		// parent on both axes.
		if (this._view == null) {
			this._view = new NJVideoView(this.activity);

			if (this.layoutParams == null) {
				this.layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
			}
			this._view.setLayoutParams(this.layoutParams);
		}

		// A fresh callback replaces the previous one on every call, so the single view always
		// reports to this module's peer.
		this._view.setCallback(new NJVideoView.Callback() {
			@Override
			public void onLoaded(NJVideoView self, String url) {
				nativeNotifyOnLoaded(getNativePtr(), url);
			}

			@Override
			public void onError(NJVideoView self, String url, int code) {
				nativeNotifyOnError(getNativePtr(), "TODO");
			}
		});

		return this._view;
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
		// A loaded video stops and is dropped. View removal is posted to the UI thread.
		// nativeReset runs without waiting for it. Without an NJViewActivity only the native
		// reset happens.
		if (this._view != null) {
			this._view.unload();
		}
		if (this.activity instanceof NJViewActivity) {
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					((NJViewActivity) activity).getContainer().removeView(getView());
				}
			});
		}
		
		nativeReset(getNativePtr());
	}

	@Override
	public void destroy() {
		if (this._view != null) {
			// The player is released only when a view was ever created.
			this._view.release();
		}
		super.destroy();
	}

	private String latestErrorURL = "";

	// called from JS

	/*
	 * builtin method implementations
	 */
	public void load_native(String path) {
		this.latestErrorURL = "";
		NJVideoView view = getView();
		
		view.setUrl(path);

	}

	public String getURL_native() {
		return null;
	}

	public void show_native() {
		// Index 0 puts the video beneath every other child of the container.
		if (this.activity instanceof NJViewActivity) {
			((NJViewActivity) this.activity).getContainer().addView(getView(), 0);
		}
	}

	public void hide_native() {
		if (this.activity instanceof NJViewActivity) {
			((NJViewActivity) this.activity).getContainer().removeView(getView());
		}
	}

	public void play_native(){
		getView().play();
	}
	
	public void stop_native() {
		getView().stop();
	}

	
	public void pause_native() {
		getView().pause();
	}
	
	public void resume_native() {
		getView().resume();
	}
	
	public int[] getLayout_native() {
		// The rect is null until setLayout_native has stored one, so that call must come first.
		NJVideoView.LayoutRect r = getView().getLayoutRect();
		return new int[] {
				r.x, r.y, r.w, r.h
		};
	}

	public void setLayout_native(int x, int y, int w, int h) {
		// LayoutRect is an inner class, so it needs an NJVideoView instance to construct it.
		getView().setLayoutRect(getView().new LayoutRect(x, y, w, h));
	}

	private FrameLayout.LayoutParams layoutParams;
	private static String JS_INTERFACE_NAME = "herlock";
	
	// native methods
	private native void nativeInstallTo(int ptr, int ctxPtr);

	private native void nativeInitJs(int ptr, int ctxPtr);

	private native int nativeConstructor();

	private native void nativeReset(int ptr);

	private native void nativeNotifyOnLoaded(int ptr, String url);

	private native void nativeNotifyOnError(int ptr, String error);

	// variables
	private Activity activity;
	private Handler uiHandler;
	private NJVideoView _view;

}
