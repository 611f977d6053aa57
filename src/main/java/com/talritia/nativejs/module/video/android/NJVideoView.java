/*
 * A FrameLayout holding a SurfaceView on which a MediaPlayer renders video. initialize builds the
 * surface and the player and wires up the surface callbacks and the prepare and error listeners.
 * setUrl reloads the player, and onPrepared and onError forward to the registered Callback along
 * with the current url. The player attaches to the surface once that surface is created.
 * setLayoutRect stores a rectangle and repositions the surface. On API 10 or lower it posts a
 * direct layout call to the UI thread, and on later versions it sets margins and size in layout
 * params.
 */
package com.talritia.nativejs.module.video.android;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class NJVideoView extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	public interface Callback {
		public void onLoaded(NJVideoView self, String url);
		public void onError(NJVideoView self, String url, int code);
	}
	
	/**
	 * Non-static inner class, so each instance is built from an NJVideoView.
	 */
	public class LayoutRect {
		public int x, y, w, h;
		public LayoutRect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}		
	}
	
	
	public NJVideoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initialize();
	}
	
	public NJVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NJVideoView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * While null, load and error events are dropped.
	 */
	Callback callback;
	
	private void initialize() {				
		this.uiHandler = new Handler(Looper.getMainLooper());
		
		view = new MySurfaceView(getContext());
		addView(view);
		
		view.getHolder().addCallback(this);
		// Push buffers are required for MediaPlayer output on old Android versions; later versions
		// ignore this setting.
		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (this.callback != null) {
			this.callback.onLoaded(this, this.url);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (this.callback != null) {
			// The reported code is the sum of what and extra.
			this.callback.onError(this, this.url, what + extra);
		}
		// Returning false lets MediaPlayer go on to its completion listener, and none is set here.
		return false;
	}
	
	private String url;    
	private MediaPlayer player;

	/**
	 * The player is reset first, because MediaPlayer accepts setDataSource only in its idle state.
	 * A failure from setDataSource or prepare is printed and reported through onError.
	 */
	public void setUrl(String url) {
		this.url = url;
		
		try {
			player.reset();
			player.setDataSource(url);
			
			// prepare blocks the calling thread until the media is ready or fails.
			player.prepare();
		} catch(Exception ex) {
			ex.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	
	// life cycle
	
	public void play() {
		// Both branches seek to the start, so play always restarts from the beginning and starts
		// the player only if it was stopped.
		if (player.isPlaying()) {
			player.seekTo(0);
		} else {
			player.seekTo(0);
			player.start();
		}
	}
	
	public void pause() {
		try {
			player.pause();
		} catch(Exception ex) {
			Log.e("MusicPlayer", ex.getMessage());
		}
	}
	
	public void resume() {
		player.start();
	}
	
	public void stop() {
		try {
			player.pause();
			player.seekTo(0);
		} catch(Exception ex) {
			Log.e("MusicPlayer", ex.getMessage());
		}		
	}
	
	// Stops the player and drops its video, freeing the decoder; a later setUrl loads again.
	public void unload() {
		player.reset();
	}
	
	// Frees the player for good.
	public void release() {
		player.release();
	}
	
	private SurfaceView view;
	
	// callbacks
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Until the surface exists, the player has no display to draw video on.
		player.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
	}

	boolean layingOut = false;
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (!layingOut) {
			
			WindowManager windowManager = ((Activity)getContext()).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			switch(display.getRotation()){
			case Surface.ROTATION_0:
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	void relayout_2_3() {
		// The runnable is built once and reads layoutRect when it runs, so a post always applies
		// the latest rect.
		if(_relayout == null) {
			_relayout = new Runnable() {
				@Override
				public void run() {
					if (layoutRect != null) {
						// Right and bottom are derived from size. For example, a rect of (10, 20,
						// 300, 200) becomes layout(10, 20, 310, 220).
						view.layout(layoutRect.x, 
								layoutRect.y, 
								layoutRect.x + layoutRect.w, 
								layoutRect.y + layoutRect.h);
					}
				}
			};
		}
		
		uiHandler.post(_relayout);
	}
	
	void relayout_4_x() {
		if (layoutRect != null) {
			// The same rect gives leftMargin 10, topMargin 20 and a size of 300 by 200.
			LayoutParams p = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			
			p.leftMargin = layoutRect.x;
			p.topMargin = layoutRect.y;
			p.width = layoutRect.w;
			p.height = layoutRect.h;
			
			view.setLayoutParams(p);
			view.invalidate();
		}
		
	}
	
	public void relayout() {
		// GINGERBREAD_MR1 is API level 10.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			relayout_2_3();
		else 
			relayout_4_x();
	}
	
	private LayoutRect layoutRect = null;
	
	public void setLayoutRect(LayoutRect value) {
		layoutRect = value;
		
		// A null value leaves the surface where it is, since both relayout paths check for null.
		this.relayout();
	}
	
	public LayoutRect getLayoutRect() {
		return layoutRect;
	}
	
	class MySurfaceView extends SurfaceView {
		public MySurfaceView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// always take the full size offered by the parent
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
		    // UNSPECIFIED has zero mode bits, so each packed spec passed below equals the plain
		    // size.
		    int hMode = MeasureSpec.getMode(heightMeasureSpec);
			int wSize = MeasureSpec.getSize(widthMeasureSpec);
			int hSize = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.UNSPECIFIED));
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
	
	Runnable _relayout;
	private Handler uiHandler;
}
