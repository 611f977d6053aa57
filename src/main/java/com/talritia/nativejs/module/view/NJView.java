/*
 * Bridges a native view object to Android. It forwards lifecycle, size, orientation and touch
 * events to native code through the pointer from nativeConstructor, and exposes screen, window and
 * view geometry to native callers. drawFrame, called from the render thread, meets the UI thread
 * under mainThreadMutex so that nativePrepare runs while the UI thread waits in syncThreads; it
 * then posts a frame notice to the UI handler and renders outside the mutex. The active flag gates
 * that meeting: start and resume set it, pause and reset clear it, and NJGL2View clears it around
 * its own pause and resize.
 */
package com.talritia.nativejs.module.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.util.DebugUtil;
import com.talritia.util.Mutex;

import java.util.HashMap;
import java.util.Map;

public class NJView extends NJModule {
  public final static String NAME = "View";
	
  // start/resumeからpause/resetまでの間trueになる
  boolean active = false;
	
  private NotifyDrawFrame notifyDrawFrame = new NotifyDrawFrame();
  
  private Synchronizer sync = new Synchronizer();
  
  private Mutex mainThreadMutex = new Mutex("mainThreadMutex");
  /**
   * Set by drawFrame while it waits for the UI thread; syncThreads acts only when it is set, and
   * clears it so the same wait is joined once.
   */
  private boolean syncFlag = false;
  private NJViewActivity activity;

	/**
	 * Filled by getDisplay on first use and reused afterwards.
	 */
	private Display display = null;
		
	public NJView(NJViewActivity activity){
	  this.setNativePtr(nativeConstructor());
		this.activity = activity;
	  activity.setViewModule(this);
	}
	
	@Override
  public String getName() {
    return NAME;
  }

	public View getView() {
	  return this.activity.getView();
	}
	
	@Override
	public void installTo(NativeJS.JSContext ctx){
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void initJs(NativeJS.JSContext ctx){
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void reset(){
	  this.active = false;
		this.syncThreads();
    // Locks this object, so nativeReset never overlaps drawFrame, which is synchronized on the
    // same object.
    synchronized (this) {
      nativeReset(getNativePtr());		  
    }
	}
	
	@Override
  public void start(){
	  this.active = true;
	}
	@Override
  public void pause(){
	  this.active = false;
	}
	@Override
  public void resume(){
	  this.active = true;
	}
	@Override
  public void destroy(){}
	
  public Mutex getMainThreadMutex(){
    return this.mainThreadMutex;
  }
  
  /**
   * Called from NJGL2View.onDrawFrame. With the mutex held, it sets syncFlag, wakes waiters, posts
   * Synchronizer to the front of the UI queue and waits. The UI thread's syncThreads clears
   * syncFlag, wakes this thread and then waits itself. This thread runs nativePrepare while the UI
   * thread is parked, wakes it, and leaves the mutex.
   */
  synchronized void drawFrame(){
    if(this.active){
      synchronized(this.mainThreadMutex){
        // NJGL2View.onPause or surfaceChanged may have cleared active while this thread waited for
        // the mutex.
        if(!this.active) return;
        this.syncFlag = true;
        this.mainThreadMutex.notifyAllDebug();        
        if(!njs.getHandler().postAtFrontOfQueue(sync)){
          DebugUtil.error("uiHandler.post");
        }
        this.mainThreadMutex.waitDebug();
        this.nativePrepare(this.getNativePtr());
        this.mainThreadMutex.notifyAllDebug();
        this.syncFlag = false;
      }
      // The frame notice is handled later on the UI thread, while nativeRender runs here without
      // holding the mutex.
      if(!njs.getHandler().post(notifyDrawFrame)){
        DebugUtil.error("uiHandler.post");
      }
      
      this.nativeRender(this.getNativePtr());      
    }
  }
  
  /**
   * Called on the UI thread, by Synchronizer and by NJGL2View. With no rendezvous pending it
   * returns at once. Otherwise it clears syncFlag, wakes the render thread and waits until
   * drawFrame has finished nativePrepare and woken it back.
   */
  public void syncThreads(){
    if(this.syncFlag){
      synchronized(this.mainThreadMutex){
        this.syncFlag = false;
        this.mainThreadMutex.notifyAllDebug();
        this.mainThreadMutex.waitDebug();
      }
    }
  }

  /**
   * Posted to the front of the UI queue by drawFrame, so the UI thread joins the rendezvous ahead
   * of other pending work.
   */
  class Synchronizer implements Runnable {
    public void run(){
      syncThreads();
    }
  }

  private class NotifyDrawFrame implements Runnable {
    public NotifyDrawFrame(){}
    public void run(){
      nativeNotifyDrawFrame(getNativePtr());
    }
  }
  
  private class NotifyResize implements Runnable {
    private int width, height;

    public NotifyResize(int width, int height){
      this.width  = width;
      this.height = height;
    }
    public void run(){
      DebugUtil.swStart("NJView.NotifyResize");
      nativeNotifyResize(getNativePtr(), width, height);
      DebugUtil.swEnd("NJView.NotifyResize");
    }
  }
  
  
  void requestInitialize(){
    nativeInitialize(getNativePtr());
  }

  /**
   * Called on the render thread; the size reaches native code later, on the UI thread.
   */
  void notifyResize(int width, int height){
    njs.getHandler().post(new NotifyResize(width, height));
  }

  /**
   * Maps the display rotation to degrees: ROTATION_90 gives 90 and ROTATION_270 gives -90, and any
   * other value leaves 0.
   */
  void notifyOrientationChange(){
    int orientation = 0;
    
    switch(getDisplay().getOrientation()){
      case Surface.ROTATION_0:
        orientation =  0;
        break;
      case Surface.ROTATION_90:
        orientation = 90;
        break;
      case Surface.ROTATION_180:
        orientation = 180;
        break;
      case Surface.ROTATION_270:
        orientation = -90;
        break;
    }
    nativeNotifyOrientationChange(getNativePtr(), orientation);
  }
  
  /**
   * Packs each pointer into five floats: id, x, y, the isNew flag and the active flag. By default
   * every pointer is unchanged and active. MOVE marks all of them new, while a down or up marks
   * only the pointer at the action's index. Example: two pointers with ACTION_POINTER_UP for index
   * 1 give type 3, touchesData[8] = 1 and touchesData[9] = 0. Actions not listed, such as
   * ACTION_CANCEL, are sent with type 0.
   */
  void dispatchTouchEvent(MotionEvent event){
    int num_of_pointers = event.getPointerCount();
    int action = event.getAction();
    int action_code = action & MotionEvent.ACTION_MASK;
    // Index of the pointer that went down or up; for ACTION_DOWN and ACTION_UP these bits are 0,
    // so the first pointer is used.
    int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    // 1: start, 2: move, 3: end
    int type = 0;
    // (Identifier, PosX, PosY, isNew, isActive)
    float[] touchesData = new float[5 * num_of_pointers];
    
    // index => idの変換余地を残す
    Map<Integer, Integer> index_id = new HashMap<Integer, Integer>(num_of_pointers);
    index_id.clear();
    
    for(int i = 0; i < num_of_pointers; i++){
      touchesData[5 * i + 0] = event.getPointerId(i);
      touchesData[5 * i + 1] = event.getX(i);
      touchesData[5 * i + 2] = event.getY(i);
      touchesData[5 * i + 3] = 0.0f;
      touchesData[5 * i + 4] = 1.0f;
      
      index_id.put(i, event.getPointerId(i));
    }

    switch (action_code) {
      case MotionEvent.ACTION_MOVE:
        type = 2;
        for(int i = 0; i < num_of_pointers; i++){
          touchesData[5 * i + 3] = 1.0f;
          touchesData[5 * i + 4] = 1.0f;
        }
        break;
      
      case MotionEvent.ACTION_DOWN: // first pointer down.
      case MotionEvent.ACTION_POINTER_DOWN:
        type = 1;
        touchesData[5 * index + 3] = 1.0f;
        touchesData[5 * index + 4] = 1.0f;
        break;
      
      case MotionEvent.ACTION_UP:
        type = 3;
        touchesData[5 * index + 3] = 1.0f;
        touchesData[5 * index + 4] = 0.0f; // notActive
        break;
      
      case MotionEvent.ACTION_POINTER_UP:
        type = 3;
        touchesData[5 * index + 3] = 1.0f;
        touchesData[5 * index + 4] = 0.0f; // notActive
        break;
    }

    // Runs on the calling thread instead of being posted, so native code gets the touch before
    // onTouchEvent returns.
    NJView.this.new NotifyTouch(type, touchesData).run();
  }
  
  class NotifyTouch implements Runnable {
    int type  = 0;
    
    float[] touchesData;
    
    public NotifyTouch(int type, float touchesData[]){
      this.type  = type;
      this.touchesData = touchesData;
    }
    public void run(){
      nativeNotifyTouch(getNativePtr(),
        this.type,
        this.touchesData);
    }
  }

  private Display getDisplay(){
  	WindowManager windowmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
  	if(display == null){
  		display = windowmanager.getDefaultDisplay();
  	}
  	return display;
  }
  
  private DisplayMetrics getDisplayMetrics(){
  	DisplayMetrics met = new DisplayMetrics();
  	getDisplay().getMetrics(met);
  	return met;
  }

  private Rect getWindowRect(){
  	Rect rect = new Rect();
  	activity.getView().getWindowVisibleDisplayFrame(rect);
  	return rect;
  }

  private Rect getViewRect(){
  	Rect rect = new Rect();
  	activity.getView().getGlobalVisibleRect(rect);
  	return rect;
  }

  void setOrientationType_native(int orientation_type){
  	activity.setRequestedOrientation(orientation_type);
  }

  /**
   * Screen size in pixels, taken from the cached display's metrics.
   */
  int getScreenWidth_native(){
  	return getDisplayMetrics().widthPixels;
  }

  int getScreenHeight_native(){
  	return getDisplayMetrics().heightPixels;
  }

  /**
   * Window values come from the visible display frame of the GL view's window, and view values
   * from the visible part of the GL view.
   */
  int getWindowTop_native(){
  	return getWindowRect().top;
  }

  int getWindowLeft_native(){
  	return getWindowRect().left;
  }

  int getWindowWidth_native(){
  	return getWindowRect().width();
  }

  int getWindowHeight_native(){
  	return getWindowRect().height();
  }

  int getViewTop_native(){
  	return getViewRect().top;
  }

  int getViewLeft_native(){
  	return getViewRect().left;
  }

  int getViewWidth_native(){
  	return getViewRect().width();
  }
  
  int getViewHeight_native(){
  	return getViewRect().height();
  }
  
  private native int  nativeConstructor();
  private native void nativeInitialize(int nativeObject);
  private native void nativeInstallTo(int nativeObject, int contextObject);
  private native void nativeInitJs(int nativeObjectPtr, int contextObjectPtr);
  
  private native void nativeReset(int nativeObject);
  
  private native void nativePrepare(int nativeObject);
  private native void nativeRender(int nativeObject);
  private native void nativeNotifyDrawFrame(int nativeObject);
  
  private native void nativeNotifyResize(int nativeObject, int width, int height);
  private native void nativeNotifyTouch(int nativeObject,
      int type, float[] touchesData);
  private native void nativeNotifyOrientationChange(int nativeObject, int orientation);
}
