/*
 * Hosts the GL view. onCreate builds it through createView and setContentView; setContentView
 * accepts only an NJGL2View and adds it to a lazily created black FrameLayout, which becomes the
 * real content view. Pause and resume are forwarded to the view, and an orientation change found
 * in onConfigurationChanged is reported to the view module.
 */
package com.talritia.nativejs.module.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talritia.util.ExActivity;

public class NJViewActivity extends ExActivity {

  private NJGL2View view;
	private NJView viewModule;
	
  private FrameLayout _container = null;
  private Configuration config = new Configuration();
  
  /**
   * Public and not final, so a subclass can return its own NJGL2View subclass.
   */
  public NJGL2View createView(){
    return new NJGL2View(this);
  }
  
  public NJGL2View getView(){
  	return this.view;
  }
  
  class RootViewContainer extends FrameLayout {
    public RootViewContainer(Context context){
      super(context);
      
      this.setBackgroundColor(Color.BLACK);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
      return super.dispatchTouchEvent(event);
    }
  }
  
  class ViewWrapper extends FrameLayout {
    public ViewWrapper(Context context, View view){
      super(context);
      super.addView(view);
    }
  }

  /**
   * The first call installs the container through the superclass method, bypassing this class's
   * setContentView override.
   */
  public FrameLayout getContainer(){
    if(this._container == null){
      this._container = new RootViewContainer(this);
      super.setContentView(_container);
    }
    return this._container;
  }

  /**
   * Final, so every content view goes through this check; anything that is not an NJGL2View is
   * only logged and is not shown.
   */
  @Override
  final public void setContentView(View view) {
    if(!(view instanceof NJGL2View)){
      Log.e("NativeJS NJViewActivity",
          "NJGL2View\u304b\u3001\u305d\u306e\u30b5\u30d6\u30af\u30e9\u30b9\u306e\u30a4\u30f3\u30b9\u30bf\u30f3\u30b9\u3092\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
    } else {
      this.view = (NJGL2View)view;
      this.getContainer().addView(view);
    }
  }

  /**
   * Reaches the view only if it already exists; setContentView does not pass a stored module on,
   * so the module must be set after onCreate has created the view.
   */
  public void setViewModule(NJView viewModule){
    this.viewModule = viewModule;
    if(this.view != null)
      this.view.setModule(viewModule);
  }
  
  private void updateConfig(Configuration newConfig){
    config.updateFrom(newConfig);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateConfig(getResources().getConfiguration());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(createView());
  }
    
  @Override
  protected void onPause() {
    super.onPause();
    this.getView().onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    this.getView().onResume();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig){
    // Compared with the configuration saved earlier, which is updated only after this check.
    if(config.orientation != newConfig.orientation){
      this.viewModule.notifyOrientationChange();
    }
    super.onConfigurationChanged(newConfig);
    
    updateConfig(newConfig);
  }
  
  @Override
  public void onWindowAttributesChanged(WindowManager.LayoutParams params){
    super.onWindowAttributesChanged(params);
  }
  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

}
