package com.talritia.nativejs.module.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GLSurfaceView that renders with OpenGL ES 2.
 */
public class GL2View extends GLSurfaceView {
  public GL2View(Context context) {
    super(context);
    setEGLContextClientVersion(2);
  }

  public GL2View(Context context, AttributeSet attrs) {
    super(context, attrs);
    setEGLContextClientVersion(2);
  }
}
