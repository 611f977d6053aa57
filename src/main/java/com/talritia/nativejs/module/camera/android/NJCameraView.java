/*
 * Shows a live camera preview in a SurfaceView and takes photos from it. The surface callbacks
 * drive the camera: surfaceCreated opens and starts it, and surfaceChanged picks a preview size,
 * sets the orientation and lays the preview out centred. surfaceDestroyed releases the camera, so
 * takePicture works only between those callbacks. searchOptimalSize scores candidate sizes for
 * both preview and picture. syncOrientation derives the display and photo rotation from the
 * camera's mounting and the screen rotation.
 */
package com.talritia.nativejs.module.camera.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.List;

public class NJCameraView extends FrameLayout implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceView view;
    private Handler uiHandler;
    /**
     * Index of the camera that is opened on Gingerbread and later and that syncOrientation
     * describes.
     */
    private int currentCameraId = 0;

    public NJCameraView(Context context) {
        super(context);
        initialize();
    }

    public NJCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();

    }

    public NJCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Before Gingerbread there is no camera count, so the default camera is opened once to probe:
     * the count is 1 if open returns a camera, which is released at once, and 0 if it returns
     * null.
     */
    public int getNumberOfCameras(){
        int numOfCameras = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
            numOfCameras = numOfCameras();
        }else{
            numOfCameras = 1;
            Camera c = Camera.open();
            if( c == null ){
                numOfCameras = 0;
            }else{
                c.release();
            }
        }
        return numOfCameras;
    }

    /**
     * Uses the supported picture size that scores closest to the current preview size, so the
     * photo keeps the preview's framing. The camera is open between surfaceCreated and
     * surfaceDestroyed; at other times nothing is taken and false is returned.
     */
    public boolean takePicture(Camera.PictureCallback callback) {
        if( camera == null ){
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = searchOptimalSize(params.getPreviewSize(), params.getSupportedPictureSizes());
        params.setPictureSize(size.width, size.height);
        camera.setParameters(params);
        camera.takePicture(null, null, callback);
        return true;
    }

    /**
     * The SurfaceView child carries the preview, and this view receives its surface callbacks.
     */
    private void initialize() {
        uiHandler = new Handler(Looper.getMainLooper());

        view = new MySurfaceView(getContext());
        addView(view);
        view.getHolder().addCallback(this);
        // Push buffers are the surface type that older platforms need for a camera preview.
        view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Gingerbread and later open the camera chosen by currentCameraId; earlier versions can
        // only open the default one.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
            camera = getCamera();
        }else{
            camera = Camera.open();
        }

        // A failure to attach the preview surface is only logged; startPreview still runs
        // afterwards.
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e("NJCameraView", "onAttachedToWindow error");
            e.printStackTrace();
        }

        camera.startPreview();
    }

    /**
     * Called after a capture to resume the preview, so the camera must be open.
     */
    public void startPreview(){
        camera.startPreview();
    }

    /**
     * Set only around view.layout below. If that layout call re-enters surfaceChanged, the nested
     * call does nothing instead of stopping and resizing the preview again.
     */
    boolean layingOut = false;
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if( !layingOut ){
            Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
            int rotate = display.getRotation();
            // Every rotation value reaches the same branch; the rotation itself is applied in
            // syncOrientation.
            switch (rotate){
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                default:
                    // The preview is stopped before its size and orientation change and started
                    // again once both are set.
                    camera.stopPreview();

                    Camera.Parameters cameraParams = camera.getParameters();

                    // Supported sizes are landscape, so a portrait surface is compared turned.
                    Camera.Size viewSize = width < height ? camera.new Size(height, width) : camera.new Size(width, height);
                    Camera.Size size = searchOptimalSize(viewSize, cameraParams.getSupportedPreviewSizes());

                    cameraParams.setPreviewSize(size.width, size.height);

                    // In portrait the preview is shown rotated, so swap the size used for layout
                    if( width < height ){
                        size = camera.new Size(size.height, size.width);
                    }

                    camera.setParameters(cameraParams);
                    syncOrientation();

                    camera.startPreview();

                    // The scale is the smaller of the two ratios, so the whole preview fits inside
                    // the surface and is centred. For example, a 1080x2160 surface with a
                    // 1920x1080 preview (swapped to 1080x1920) gives xScale 1 and yScale 1.125.
                    // Since 1*1920 < 2160, scale is 1, so the view is 1080x1920 at a y offset of
                    // 120.
                    double xScale = (double)width / size.width;
                    double yScale = (double)height / size.height;
                    double scale = 1f;

                    if( xScale * size.height < height ){
                        scale = xScale;
                    }else{
                        scale = yScale;
                    }

                    int view_w = (int)(size.width * scale);
                    int view_h = (int)(size.height * scale);

                    int view_x = (int)((double)width - view_w) / 2;
                    int view_y = (int)((double)height - view_h) / 2;

                    layingOut = true;
                    view.layout(view_x, view_y, view_x+view_w, view_y+view_h);
                    layingOut = false;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Setting camera to null makes takePicture return false until the next surfaceCreated.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Returns the candidate with the lowest score, which is the aspect-ratio mismatch times the
     * area mismatch. Each mismatch is a ratio of at least 1, and the aspect mismatch is weighted
     * by 2. Ties keep the earlier entry, and an empty list gives null. For example, for a 1280x720
     * source, 1920x1080 scores 2*2.25 = 4.5 and 640x480 scores 2.67*3 = 8, so 1920x1080 wins.
     */
    Camera.Size searchOptimalSize(Camera.Size src, List<Camera.Size> dst) {
        if (dst.size() > 0) {
            float[] scores = new float[dst.size()];
            for (int i = 0, len = dst.size(); i < len; i++) {
                Camera.Size d = dst.get(i);
                scores[i] = (float) src.width / src.height / ((float) d.width / d.height); // アスペクト比の近さ
                // Inverting values below 1 makes a ratio of 0.5 score the same as 2, whichever
                // side is larger.
                if (scores[i] < 1f) scores[i] = 1f / scores[i];
                scores[i] *= 2f; // アスペクト比の比重
            }
            for (int i = 0, len = dst.size(); i < len; i++) {
                Camera.Size d = dst.get(i);
                float area = ((float) src.width / d.width) * ((float) src.height / d.height); // サイズの近さ
                if (area < 1f) area = 1f / area;
                scores[i] *= area;
            }
            int best = 0;
            float lowest = Float.MAX_VALUE;
            for (int i = 0, len = dst.size(); i < len; i++) {
                float score = Math.min(lowest, scores[i]);
                if (lowest > score) {
                    lowest = score;
                    best = i;
                }
            }
            return dst.get(best);
        }
        return null;
    }

    @TargetApi( Build.VERSION_CODES.GINGERBREAD )
    private int numOfCameras(){
        return Camera.getNumberOfCameras();
    }

    @TargetApi( Build.VERSION_CODES.GINGERBREAD )
    private Camera getCamera(){
        return Camera.open(currentCameraId);
    }

    /**
     * The display orientation rotates the preview on screen, and setRotation marks the rotation of
     * captured photos. Front cameras are mirrored, so their sum is negated: mounting 270 at
     * rotation 0 gives 270, then 90 for the display. Because 90 is an odd multiple of 90, the
     * photo value is turned a further 180 to 270. Back cameras use mounting minus screen rotation,
     * so mounting 90 at rotation 90 gives 0 for both.
     */
    private void syncOrientation(){
        NJCameraInfo cameraInfo = new NJCameraInfo(currentCameraId);

        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        int rotate = display.getRotation();

        int degrees = 0;
        switch (rotate){
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        int picResult = 0;
        if( cameraInfo.facing == NJCameraInfo.FACING_FRONT ){
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
            picResult = result;
            if( picResult % 180 != 0 ){
                picResult = (picResult + 180) % 360;
            }
        }else{
            result = (cameraInfo.orientation - degrees + 360) % 360;
            picResult = result;
        }

        camera.setDisplayOrientation(result);

        Camera.Parameters param = camera.getParameters();
        param.setRotation(picResult);
        camera.setParameters(param);
    }

    class MySurfaceView extends SurfaceView {
        public MySurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int wSize = MeasureSpec.getSize(widthMeasureSpec);
            int hSize = MeasureSpec.getSize(heightMeasureSpec);

            // Measures to the full width and height offered, whatever the measure mode, and leaves
            // the real bounds to the explicit layout in surfaceChanged.
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(wSize,
                    MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(hSize,
                    MeasureSpec.UNSPECIFIED));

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
}
