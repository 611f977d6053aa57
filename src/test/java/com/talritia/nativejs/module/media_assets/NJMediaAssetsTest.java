/*
 * Inserts one photo into the media store and checks that requestPhotos hands it to the engine. The
 * engine must receive a success call with the module's pointer, the number passed in and an array
 * of PhotoInfo objects. It must then receive one PhotoInfo call listing id, date taken, size,
 * orientation, name, album and coordinates.
 */
package com.talritia.nativejs.module.media_assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore.Images;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Robolectric's media store stands for the device's photos. */
@RunWith(RobolectricTestRunner.class)
public class NJMediaAssetsTest {
	@Test
	public void theDevicesPhotosReachTheEngineWithTheirDetails() throws Exception {
		RunningApp app = RunningApp.start();
		ContentValues photo = new ContentValues();
		photo.put(Images.Media.DISPLAY_NAME, "beach.jpg");
		photo.put(Images.Media.DATE_TAKEN, 1700000000000L);
		photo.put(Images.Media.SIZE, 204800L);
		photo.put(Images.Media.ORIENTATION, 90);
		photo.put(Images.Media.LATITUDE, 35.5);
		photo.put(Images.Media.LONGITUDE, 139.25);
		// The row's id is the last segment of the returned content URI, and it must come back as
		// the PhotoInfo's first field.
		String id = app.activity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, photo).getLastPathSegment();
		NJMediaAssets assets = app.module(NJMediaAssets.class);
		int ptr = app.ptr(assets);

		assets.requestPhotos(3);

		// The media store files a photo saved without a folder in its album Pictures.
		List<String> calls = app.calls();
		// Exactly two calls are expected: one photo gives one PhotoInfo line, and the 3 passed to
		// requestPhotos comes back as the second argument.
		assertEquals(2, calls.size());
		// The array element prints with Object's default toString, the class name then @, so only
		// that prefix is fixed.
		assertTrue(calls.get(0).startsWith("NJMediaAssets.nativeOnPhotosSucceed(" + ptr + ", 3, [\""
				+ NJMediaAssets.PhotoInfo.class.getName() + "@"));
		assertEquals("NJMediaAssets.PhotoInfo(\"" + id + "\", 1700000000000, 204800, 90, \"beach.jpg\", \"Pictures\", 35.5, 139.25)",
				calls.get(1));
	}
}
