/*
 * Runs NJCamera inside the template app with one back camera registered before start. showPreview
 * shows the camera view, then plays each surface callback as created and changed at 1080x1920. The
 * tests check that the view sits under the game view and that a picture reports its bytes and size
 * or a failure. They also check that the preview size follows the turned portrait surface.
 */
package com.talritia.nativejs.module.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.camera.android.NJCameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Robolectric's camera stands for the device's (one back camera, its sensor turned 90 degrees);
 * the tests hand the preview its surface as the device does when the view is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NJCameraTest {
	RunningApp app;
	NJCamera camera;
	int ptr;

	@Before
	public void startTheApp() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Added before RunningApp.start, since the modules are set up while the app starts.
		ShadowCamera.addCameraInfo(0, back);
		app = RunningApp.start();
		camera = app.module(NJCamera.class);
		ptr = app.ptr(camera);
	}

	/**
	 * app.calls moves the mark, so each call returns only the NJCamera calls made since the
	 * previous one.
	 */
	List<String> cameraCalls() {
		return app.calls().stream().filter(call -> call.startsWith("NJCamera.")).collect(Collectors.toList());
	}

	FakeSurfaceHolder showPreview() {
		camera.show_native();
		// The preview's SurfaceView is the camera view's first child.
		FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.getView().getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		}
		return holder;
	}

	@Test
	public void thePreviewShowsBehindTheGameAndAPictureReachesTheEngineWithItsSize() throws Exception {
		FakeSurfaceHolder holder = showPreview();
		NJCameraView view = camera.getView();
		// Child 0 is drawn first, so the preview lies behind the game view at index 1.
		assertSame(view, app.activity.getContainer().getChildAt(0));
		assertSame(app.activity.getView(), app.activity.getContainer().getChildAt(1));

		camera.takePicture(7);
		// With the default device, the picture arrives as an empty buffer sized 640x480.
		assertEquals(Arrays.asList("NJCamera.nativeOnTakePictureSuccess(" + ptr + ", 7, ByteBuffer[0]\"\", 640, 480)"),
				cameraCalls());

		camera.hide_native();
		assertNull(view.getParent());
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// With the view detached and its surface destroyed, taking a picture reports "error" for
		// id 8.
		camera.takePicture(8);
		assertEquals(Arrays.asList("NJCamera.nativeOnTakePictureFailed(" + ptr + ", 8, \"error\")"), cameraCalls());
	}

	@Test
	public void aPortraitSurfacePreviewsAtTheSupportedSizeOfItsTurnedAspect() throws Exception {
		FakeSurfaceHolder holder = showPreview();
		Camera device = (Camera) RunningApp.field(camera.getView(), "camera");
		// The sizes are added after the first surfaceChanged, so the callbacks run again to choose
		// the preview size anew.
		shadowOf(device.getParameters()).addSupportedPreviewSize(1600, 1200);
		shadowOf(device.getParameters()).addSupportedPreviewSize(1920, 1080);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		}
		Camera.Size size = device.getParameters().getPreviewSize();
		// A 1080x1920 portrait surface turned by the 90 degree sensor is 1920x1080, 16:9.
		// 1920x1080 matches it and 1600x1200, at 4:3, does not.
		assertEquals("1920x1080", size.width + "x" + size.height);
	}

	@Test
	public void aPicturesBytesReachTheEngineAndNoImageIsAFailure() throws Exception {
		showPreview();
		Camera device = Camera.open(0);
		device.getParameters().setPictureSize(640, 480);
		// The callbacks are called directly: 4 ASCII bytes arrive as ByteBuffer[4] with the
		// 640x480 set on the device, and null data reports "error" for id 9.
		camera.new TakePicture(8).onPictureTaken("JFIF".getBytes(StandardCharsets.US_ASCII), device);
		camera.new TakePicture(9).onPictureTaken(null, device);
		assertEquals(Arrays.asList("NJCamera.nativeOnTakePictureSuccess(" + ptr + ", 8, ByteBuffer[4]\"JFIF\", 640, 480)",
				"NJCamera.nativeOnTakePictureFailed(" + ptr + ", 9, \"error\")"), cameraCalls());
	}
}
