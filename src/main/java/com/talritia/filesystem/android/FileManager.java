/*
 * Holds the process-wide state the file proxies rely on: a UI Handler, the app's files and cache
 * directories, and its AssetManager. These are taken from a Context once, by initialize.
 * createFileProxy and urlToFilePath use a URL's host to choose between packaged assets
 * (AssetFileProxy) and an "njs" subtree of internal storage (FileProxy). Methods suffixed _native
 * wrap proxy creation and unzipping. They also keep a map of FileNativeLoader objects keyed by an
 * int pointer value.
 */
package com.talritia.filesystem.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;

import com.talritia.filesystem.android.loader.FileNativeLoader;

import java.io.File;
import java.util.HashMap;

public class FileManager {
	private static FileManager singleton;
	
	private Handler uiHandler;
	private File filesDir;
	private File cacheDir;
	public Handler getUIHandler() { return uiHandler; }
	public AssetManager getAssetManager() { return assetManager; }
	public File getFilesDir() { return filesDir; }
	public File getCacheDir() { return cacheDir; }
	public static synchronized FileManager initialize(Context context) {
		// new Handler() binds to the calling thread's Looper, so this overload must be called on a
		// thread that has one.
		return initialize(context, new Handler());
	}
	public static synchronized FileManager initialize(Context context, Handler uiHandler) {
  	// Only the first call builds the manager; later calls return it unchanged and ignore their
  	// arguments.
  	if (singleton == null) singleton = new FileManager(context, uiHandler);
    return singleton;
  }
	public static FileManager getInstance() {
		// Returns null until initialize has run.
		return singleton;
	}
	protected FileManager(Context context, Handler uiHandler) {
		this.uiHandler = uiHandler;
		this.filesDir = context.getFilesDir();
		this.cacheDir = context.getCacheDir();
		this.assetManager = context.getResources().getAssets();
		native_shareManager();
	}
	private native void native_shareManager();
	
	private AssetManager assetManager;
	public IFileProxy createFileProxy_native(String url) {
		return createFileProxy(url);
	}
	public IFileProxy createFileProxy(String url) {
		Uri uri = Uri.parse(url);
		// A URL with no host maps to a FileProxy on an empty path, and an unrecognised host
		// returns null.
		if (uri.getHost() == null) {
			return new FileProxy("");
		}
		if (uri.getHost().equals("asset") || uri.getHost().equals("assets")) {
			return new AssetFileProxy(urlToFilePath(url));
		} else if (uri.getHost().equals("user")) {
			return new FileProxy(urlToFilePath(url));
		} else if (uri.getHost().equals("cache")) {
			return new FileProxy(urlToFilePath(url));
		} else if (uri.getHost().equals("tmp")) {
			return new FileProxy(urlToFilePath(url));
		}
		return null;
	}
	public String urlToFilePath(String url) {
		Uri uri = Uri.parse(url);
		// Example: host "asset" with path "/img/a.png" gives "njs/img/a.png", relative to the
		// asset root, while host "user" with path "/save.dat" gives filesDir + "/njs//save.dat".
		if (uri.getHost().equals("asset") || uri.getHost().equals("assets"))
			return "njs" + uri.getPath();
		else if (uri.getHost().equals("user"))
			return filesDir.getPath()+"/njs/"+uri.getPath();
		else if (uri.getHost().equals("cache"))
			return cacheDir.getPath()+"/njs/"+uri.getPath();
		else if (uri.getHost().equals("tmp"))
			return cacheDir.getPath()+"/njs/tmp/"+uri.getPath();
		return null;
	}	

	private HashMap<Integer, FileNativeLoader> loaders = new HashMap<Integer, FileNativeLoader>(); 
	public FileNativeLoader createLoader_native(int nativePtr) {
		FileNativeLoader loader =  new FileNativeLoader(nativePtr);
		// Keyed by pointer value, so a second loader for the same pointer replaces the first in
		// the map.
		loaders.put(nativePtr, loader);
		return loader;
	}
	public void releaseLoader_native(int nativePtr) {
		FileNativeLoader loader = loaders.remove(nativePtr);
 		loader.abort();
	}
	
	public boolean unzip_native(IFileProxy zipFile, IFileProxy dest) {
		if (zipFile == null || dest == null ) return false;
		if (zipFile.exists() == false) return false;
		if (dest instanceof AssetFileProxy) return false;
		// Once asset destinations are excluded, the cast assumes dest is a FileProxy.
		return zipFile.unzipTo((FileProxy)dest);
	}
}
