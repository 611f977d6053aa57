/*
 * Presents a read-only entry in the app's packaged assets behind IFileProxy, using the
 * AssetManager held by FileManager. Existence is tested by listing or opening the asset. Creating,
 * deleting, renaming, copying and writing all report false. Reading takes two steps: getByteLength
 * loads the whole asset into tmpData, then readData copies that array into the caller's buffer and
 * drops it. unzipTo streams a zip asset out into a writable FileProxy directory.
 */
package com.talritia.filesystem.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.talritia.util.DataUtil;
import com.talritia.util.DebugUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetFileProxy implements IFileProxy {
	String path;
	Uri uri;
	AssetManager assets;
	boolean _isDirectory;
	/**
	 * Set once isDirectory has computed _isDirectory, so this instance never recomputes the
	 * answer.
	 */
	boolean _isDirectoryCached = false;

	public AssetFileProxy(String path) {
		this.path = path;
		// Takes the AssetManager from the FileManager singleton, so FileManager.initialize must
		// have run before any asset proxy is built.
		assets = FileManager.getInstance().getAssetManager();
	}
	@Override
	public String getPath() {
		return path;
	}
	@Override
	public boolean create() {
		return false;
	}
	@Override
	public boolean delete() {
		return false;
	}
	public boolean exists() { return isFile() || isDirectory(); }
	public boolean isDirectory() {
		boolean result = false;
		if (_isDirectoryCached == true) {
			result = _isDirectory;
		} else {
			try {
				// A path counts as a directory only when listing it yields at least one name, so
				// an empty or missing directory reads as not a directory.
				result = assets.list(path).length > 0;
			} catch (FileNotFoundException e) {
			} catch (Exception e) { DebugUtil.error(e.getMessage()); }
			_isDirectory = result;
			_isDirectoryCached = true;
		}
		return result;
	}
	public boolean isFile() {
		boolean result = false;
		try {
			// Opening and at once closing a stream is the file probe; a directory or a missing
			// path throws, which leaves result false.
			assets.open(path).close();
			result = true;
		} catch (FileNotFoundException e) {
		} catch (Exception e) { DebugUtil.error(e.getMessage()); }
		return result;
	}
	@Override
	public boolean isReadable() {
		return true;
	}
	@Override
	public boolean isWritable() {
		return false;
	}
	@Override
	public long lastModified() {
		return 0;
	}
	@Override
	public long getByteLength() {
		long length = 0;
		try {
			InputStream is = assets.open(path);
			// The whole asset is loaded just to measure it, and the bytes are kept so a following
			// readData need not reopen the asset.
			tmpData = DataUtil.isToByteArray(is);
			is.close();
			length = tmpData.length;
		} catch (FileNotFoundException e) {
		} catch (Exception e) { DebugUtil.error(e.getMessage()); }
				
		return length;
	}
	@Override
	public String[] list() {
		String[] names = null;
		try {
			names = assets.list(path);
		} catch (FileNotFoundException e) {
		} catch (Exception e) { DebugUtil.error(e.getMessage()); }
		// Stays null when listing fails.
		return names;
	}
	@Override
	public boolean renameTo(String url) {
		return false;
	}
	@Override
	public boolean copyTo(String url) {
		IFileProxy to = FileManager.getInstance().createFileProxy(url);
		if (to instanceof AssetFileProxy) return false;
		
		return false;
	}
	
	byte[] tmpData;
	@Override
	public boolean readData(ByteBuffer buffer){
		boolean result = false;
		try {
			// Without an earlier getByteLength the asset is loaded here; if that load fails,
			// tmpData stays null, put throws, and the result is false.
			if (tmpData == null) getByteLength();
			buffer.put(tmpData);
			// Clearing means each loaded copy is consumed once, so a second call reloads the
			// asset. If the buffer has less room than the asset, put throws before this line and
			// tmpData is kept.
			tmpData = null;
			result = true;
		} catch (Exception e) {
			DebugUtil.error(e.getMessage());
		}
		return result;
	}
	@Override
	public boolean putData(ByteBuffer buffer) {
		return false;
	}
	@Override
	public boolean unzipTo(FileProxy dest) {
		boolean result = false;
		try {
			InputStream is = assets.open(path);
			ZipInputStream zipStream = new ZipInputStream(is);
			ZipEntry zipEntry;
			byte[] buffer = new byte[1024*10];
			while (true) {
        try {
        	zipEntry = zipStream.getNextEntry();
				} catch (Exception e) {
       		Log.e("unzip", "error...");
	 			  e.printStackTrace();
 				 throw e;
				}
     		
     		if (zipEntry == null) {
     			break;
     		}
     		
     		// Entry names are appended directly to dest's path, so that path needs a trailing '/'
     		// for entries to land inside it.
     		String path = dest.getPath()+zipEntry.getName();
     		// Skips any entry whose resolved location escapes dest, such as one named "../x".
     		if (!isInsideDirectory(dest.getPath(), path)) {
     			zipStream.closeEntry();
     			continue;
     		}
     		FileProxy curr = new FileProxy(path);
    		// create makes a directory for a name ending in '/' and an empty file otherwise,
    		// creating parent directories in both cases.
    		curr.create();
        if (!curr.isDirectory()) {
          // out put file
				  BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));

           // read buffer
           int size = 0;
           // read returns -1 at the end of the current entry, not at the end of the archive.
           while ((size = zipStream.read(buffer)) != -1) {
             out.write(buffer, 0, size);
           }

           out.close();
           zipStream.closeEntry();
				}
      }
			zipStream.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static boolean isInsideDirectory(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// Appending the separator stops a sibling such as /data/out2 from matching the base
		// /data/out.
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

}
