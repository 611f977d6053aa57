/*
 * Exposes a camera preview and photo capture as a module of the NativeJS bridge, with the module's
 * own state held in a native object whose pointer the constructor stores. installTo and initJs
 * pass that pointer together with a JS context's pointer to native code. show_native and
 * hide_native add or remove a lazily built NJCameraView in an NJViewActivity's container.
 * takePicture asks that view for a shot and reports the outcome to native code under the caller's
 * request id.
 */
package com.talritia.nativejs.module.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.camera.android.NJCameraView;
import com.talritia.nativejs.module.view.NJViewActivity;
import com.talritia.util.NativeBufferUtil;

import java.nio.ByteBuffer;

public class NJCamera extends NJModule{
    public static final String NAME = "Camera";
    /**
     * Used to build the view and, when it is an NJViewActivity, to reach its container; with any
     * other activity type, show, hide and reset leave the view alone.
     */
    private Activity activity;
    private NJCameraView _view;
    private FrameLayout.LayoutParams layoutParams;

    /**
     * Builds the view on the first call and returns the same instance afterwards; the layout
     * params fill the parent and are reused as well.
     */
    public NJCameraView getView(){
        if( _view == null ){
            _view = new NJCameraView(activity);
            if( layoutParams == null ){
                layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
            }
            _view.setLayoutParams( layoutParams );
        }
        return _view;
    }

    public NJCamera( Activity activity ){
        this.activity = activity;
        setNativePtr( nativeConstructor() );
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void installTo(NativeJS.JSContext ctx) {
        nativeInstallTo(getNativePtr(), ctx.getNativePtr() );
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
        // Only a view that already exists is detached, so reset never builds one just to remove
        // it; _view itself is kept for a later show.
        if( activity instanceof NJViewActivity ){
            if( _view != null ){
                ((NJViewActivity)activity).getContainer().removeView(_view);
            }
        }
        nativeReset(getNativePtr());
    }

    public void show_native(){
        // Index 0 places the preview first in the container, so children already added are drawn
        // over it.
        if( activity instanceof NJViewActivity ){
            ((NJViewActivity)activity).getContainer().addView(getView(), 0);
        }
    }

    public void hide_native(){
        if( activity instanceof NJViewActivity ){
            ((NJViewActivity)activity).getContainer().removeView(getView());
        }
    }

    public void takePicture(final int requestId) {
        // Without an open camera (the preview not shown) the request fails at once.
        if( !getView().takePicture(new TakePicture(requestId)) ){
            nativeOnTakePictureFailed(getNativePtr(), requestId, "error");
        }
    }

    /**
     * Carries the request id into the asynchronous capture callback, so success or failure is
     * reported for the right request.
     */
    class TakePicture implements Camera.PictureCallback{
        int requestId;
        public TakePicture(int requestId){
            this.requestId = requestId;
        }
        byte[] data;
        Camera.Size pictureSize;
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The picture size read here is the one takePicture chose from the supported sizes
            // just before the capture.
            Camera.Parameters params = camera.getParameters();
            pictureSize = params.getPictureSize();
            this.data = data;

            if( this.data == null ){
                nativeOnTakePictureFailed(getNativePtr(), requestId, "error");
            }else{
                // The image bytes are copied into the buffer that NativeBufferUtil hands to the
                // callback and passed to native code with the picture's width and height. clear()
                // then resets the buffer's position and limit.
                NativeBufferUtil.call(data.length, new NativeBufferUtil.Callback() {
                    @Override
                    public void callback(ByteBuffer buffer) {
                        buffer.put(TakePicture.this.data);
                        nativeOnTakePictureSuccess(getNativePtr(), requestId, buffer, pictureSize.width, pictureSize.height);
                        buffer.clear();
                    }
                });
                // The preview is restarted after each capture, so the view shows live frames
                // again.
                _view.startPreview();
            }
        }
    }

    /**
     * Native object pointers and context handles cross the boundary as int values.
     */
    private native int nativeConstructor();
    private native void nativeInstallTo(int ptr, int ctx);
    private native void nativeInitJs(int ptr, int ctx);
    private native void nativeReset(int ptr);
    private native void nativeOnTakePictureSuccess(int ptr, int requestId, ByteBuffer buffer, int width, int height);
    private native void nativeOnTakePictureFailed(int ptr, int requestId, String message);
}
