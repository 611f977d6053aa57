/*
 * A web view that can be placed at an absolute rectangle inside a FrameLayout. setLayoutRect
 * stores the rectangle and relayout applies it. On API 10 and older it posts a direct layout call
 * to the main thread. On newer versions it sets FrameLayout margins and size instead.
 */
package com.talritia.nativejs.module.webview.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class NJWebView extends WebView {
	Runnable _relayout;
	Handler uiHandler;

	public class LayoutRect {
		public int x, y, w, h;

		public LayoutRect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	public NJWebView(Context context) {
		super(context);
		initialize();
	}

	public NJWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NJWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.getSettings().setJavaScriptEnabled(true);

		// Main-looper handler, used to post the layout call on old Android versions.
		uiHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * For example, rect x=10, y=20, w=300, h=400 gives layout(10, 20, 310, 420), with right and
	 * bottom computed as x+w and y+h. The runnable is created once and reads layoutRect when it
	 * runs, so the latest rectangle wins.
	 */
	void relayout_2_3() {
		if (_relayout == null) {
			_relayout = new Runnable() {
				@Override
				public void run() {
					if (layoutRect != null)
						layout(layoutRect.x, layoutRect.y, layoutRect.x
								+ layoutRect.w, layoutRect.y + layoutRect.h);
				}
			};
		}
		uiHandler.post(_relayout);
	}

	void relayout_4_x() {
		if (layoutRect != null) {
			// The WRAP_CONTENT values are replaced by the rectangle's width and height just below,
			// and the margins place the view's top-left corner.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			layoutParams.leftMargin = layoutRect.x;
			layoutParams.topMargin = layoutRect.y;
			layoutParams.width = layoutRect.w;
			layoutParams.height = layoutRect.h;

			setLayoutParams(layoutParams);
			invalidate();
		}
	}

	public void relayout() {
		// GINGERBREAD_MR1 is API 10, so versions up to it use the posted layout call.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			relayout_2_3();
		else
			relayout_4_x();
	}

	private LayoutRect layoutRect = null;

	public void setLayoutRect(LayoutRect value) {
		layoutRect = value;
		relayout();
	}

	public LayoutRect getLayoutRect() {
		return layoutRect;
	}

}
