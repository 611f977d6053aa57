/*
 * Reads which way a camera faces and how its sensor is mounted, and maps the facing to this
 * package's own constants.
 */
package com.talritia.nativejs.module.camera.android;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

public class NJCameraInfo {
    public static final int FACING_FRONT = 0;
    public static final int FACING_BACK = 1;
    /**
     * These defaults, back-facing at 90 degrees, stay in place when the platform is older than
     * Gingerbread and cannot report camera info.
     */
    public int facing = FACING_BACK;
    public int orientation = 90;

    public NJCameraInfo(int cameraId) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
            useCameraInfo(cameraId);
        }
    }
    public NJCameraInfo() {
        this(0);
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void useCameraInfo(int cameraId){
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Every facing other than front maps to FACING_BACK.
        facing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? FACING_FRONT : FACING_BACK;
        orientation = cameraInfo.orientation;
    }
}
