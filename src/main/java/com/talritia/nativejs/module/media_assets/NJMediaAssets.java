/*
 * Lets native code fetch the device's photo list. The constructor obtains a native handle and
 * keeps the Android Context, and the lifecycle overrides forward that handle together with the JS
 * context's handle. requestPhotos reads the external image store into a PhotoInfo array and hands
 * it to native code under the caller's request id.
 */
package com.talritia.nativejs.module.media_assets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

public class NJMediaAssets extends NJModule {

	public static final String NAME = "MediaAssets";

	Context ctx = null;
	
	/**
	 * Plain record of one image row, filled field by field in requestPhotos; each getter returns
	 * its public field unchanged.
	 */
	public class PhotoInfo {
		
		public String getAlbumName() { return albumName; }
		
		public long getDateTimestamp() { return dateTimestamp; }
		
		public String getFileName() { return fileName; }
		
		public double getLatitude() { return latitude; }
		
		public double getLongitude() { return longitude; }
		
		public int getOrientation() { return orientation; }
		
		public long getSize() { return size; }
		
		public String getUniqId() { return uniqId; }
		
		public String albumName;
		public long dateTimestamp;
		public String fileName;
		public double latitude;
		public double longitude;
		public int orientation;
		public long size;
		public String uniqId;
	}
	
	public NJMediaAssets(Context ctx_) {
		super();
		// The int from nativeConstructor is the handle that every later native call in this class
		// receives.
		setNativePtr(nativeConstructor());
		
		ctx = ctx_;
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void start() {
	}
	
	@Override
	public void reset() {
		nativeReset(getNativePtr());
	}
	
	/**
	 * Runs synchronously on the calling thread and reads all columns of every external image. An
	 * empty store yields a zero-length array, which is still passed to nativeOnPhotosSucceed.
	 */
	public void requestPhotos(int requestId) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		// Positions on the first row before the loop; each pass reads the current row and then
		// moves on, so array order follows cursor order.
		cursor.moveToFirst();
		int count = cursor.getCount();
		PhotoInfo[] photos = new PhotoInfo[count];
		
		for (int i=0; i<count; i++) {
			PhotoInfo info = new PhotoInfo();
			// The numeric row id becomes a decimal string, e.g. 42 gives "42".
			info.uniqId = cursor.getLong(cursor.getColumnIndex(Images.Media._ID)) + "";
			info.dateTimestamp = cursor.getLong(cursor.getColumnIndex(Images.Media.DATE_TAKEN));
			info.size = cursor.getLong(cursor.getColumnIndex(Images.Media.SIZE));
			info.orientation = cursor.getInt(cursor.getColumnIndex(Images.Media.ORIENTATION));
			info.fileName = cursor.getString(cursor.getColumnIndex(Images.Media.DISPLAY_NAME));
			info.albumName = cursor.getString(cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));
			info.latitude = cursor.getDouble(cursor.getColumnIndex(Images.Media.LATITUDE));
			info.longitude = cursor.getDouble(cursor.getColumnIndex(Images.Media.LONGITUDE));
			
			photos[i] = info;
			cursor.moveToNext();
		}
		
		cursor.close();
		
		nativeOnPhotosSucceed(getNativePtr(), requestId, photos);
	}
	
	// native メソッド定義 //
	private native int nativeConstructor();
	
	private native void nativeInstallTo(int nativePtr, int ctxPtr);
	
	private native void nativeInitJs(int nativePtr, int ctxPtr);

	private native void nativeOnPhotosSucceed(int nativePtr, int requestId, PhotoInfo[] photos);

	private native void nativeOnPhotosFailed(int nativePtr, int requestId, String errMessage);
	
	private native void nativeReset(int nativePtr);
}
