/*
 * Runs a GLSurfaceView that is its own Renderer and hands each callback to an NJView module:
 * surface creation requests initialization, a size change sets the viewport and queues a resize
 * notice, each frame calls drawFrame, and touches go to the module. Pause and surface resizing run
 * on the UI thread. They first clear the module's active flag under its main-thread mutex, then
 * call syncThreads so that a render thread waiting in the drawFrame rendezvous is released before
 * GLSurfaceView blocks on that thread. setModule must be called before onPause, onResume or
 * surfaceChanged, because those use the module without a null check.
 */
package com.talritia.nativejs.module.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.talritia.util.DebugUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NJGL2View extends GL2View implements GLSurfaceView.Renderer {
	private NJView module;
	
	// surfaceChanged()の処理中であることを表す
	private boolean androidSyncFlag = false;
	private boolean resized  = false;
	
	private GestureDetector gestureDetector;
	private GestureDetector.SimpleOnGestureListener gestureListener;
	  
  public NJGL2View(Context context) {
    super(context);
    initialize();
  }

  public NJGL2View(Context context, AttributeSet attrs){
    super(context, attrs);
    initialize();
  }

  void setModule(NJView module){
    this.module = module;
  }
  NJView getModule(){
    return this.module;
  }
  
  private void initialize() {
    setFocusable(true);
    setFocusableInTouchMode(true);

    gestureListener = new GestureListener();
    gestureDetector = new GestureDetector(gestureListener);
    setRenderer(this);
    
    // サーフェスのピクセルフォーマットを設定します（3 = RGB_888、透過なし）.
    this.getHolder().setFormat(PixelFormat.RGB_888);
    this.setZOrderOnTop(false);
  }
  
  @Override
  public void onPause() {
    DebugUtil.swStart("NJGL2View.onPause");
    // Clearing active under the mutex keeps the render thread out of a new drawFrame rendezvous
    // while the surface pauses; NJView.resume sets it again.
    synchronized(module.getMainThreadMutex()){
      module.active = false;
    }
    // If the render thread is waiting mid-rendezvous, this joins it so it can finish;
    // super.onPause then waits for the render thread, which it could not do while that thread
    // waits on the UI thread.
    module.syncThreads();
    super.onPause();
    DebugUtil.swEnd("NJGL2View.onPause");
  }
  @Override
  public void onResume() {
    DebugUtil.swStart("NJGL2View.onResume");
    // Releases any pending rendezvous before GLSurfaceView resumes; active itself is not set here.
    module.syncThreads();
    super.onResume();
    DebugUtil.swEnd("NJGL2View.onResume");
  }

  @Override
  public void onDrawFrame(GL10 gl){	  
    // Skipped while surfaceChanged runs, so the render thread does not start a rendezvous that
    // needs the UI thread while the UI thread is busy in surfaceChanged.
    if(this.module != null && !this.androidSyncFlag) this.module.drawFrame();
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    androidSyncFlag = true;
    // A frame already past that check finds active cleared once it holds the mutex, so it does not
    // wait for this thread either; active is set back once the size is handled.
    boolean active = module.active;
    synchronized(module.getMainThreadMutex()){
      module.active = false;
    }
    module.syncThreads();
    synchronized(module.getMainThreadMutex()){
      // 待機中のスレッドを起こしてからGLSurfaceViewへ渡す
      module.getMainThreadMutex().notify();
    }
    // GLSurfaceView blocks here until the render thread has handled the new size, which it can do
    // because the rendezvous was released above.
    super.surfaceChanged(holder, format, w, h);
    // Restores the value seen on entry, so a module that was inactive stays inactive.
    module.active = active;
    androidSyncFlag = false;
  }
  

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    DebugUtil.swStart("NJGL2View.onSurfaceChanged");
    gl.glViewport(0, 0, width, height);

    if(this.module != null)
      this.module.notifyResize(width, height);

    DebugUtil.swEnd("NJGL2View.onSurfaceChanged");
  }
  
  
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    DebugUtil.swStart("NJGL2View.onSurfaceCreated");
    // Request JavaScript Initialize Event.
    if(this.module != null)
      this.module.requestInitialize();
    
    DebugUtil.swEnd("NJGL2View.onSurfaceCreated");
  }
    
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(this.module != null)
      this.module.dispatchTouchEvent(event);
    
    // Always consumes the event so the view keeps receiving the rest of the gesture.
    return true;
  }


  
  class GestureListener extends GestureDetector.SimpleOnGestureListener {
  }
}
