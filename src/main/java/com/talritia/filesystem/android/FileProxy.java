/*
 * Wraps a java.io.File on writable storage to implement IFileProxy. When created, a path ending in
 * '/' becomes a directory and any other path becomes a file. Rename and copy targets are given as
 * URLs and resolved through FileManager.createFileProxy, and asset targets are refused. Static
 * helpers recurse through directory trees to delete and copy them. unzipTo extracts an archive
 * entry by entry into a destination directory, skipping entries that would land outside it.
 */
package com.talritia.filesystem.android;

import android.util.Log;

import com.talritia.util.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileProxy implements IFileProxy {
	private File file;
	
	String fullpath;
	public String getPath() { return fullpath; }
	
	/**
	 * Needs a non-empty path; only the last character is checked.
	 */
	public boolean isDirectoryPath() { return fullpath.charAt(fullpath.length()-1) == '/'; }
	
	public FileProxy(String fullpath) {
		this.fullpath = fullpath;
		file = new File(fullpath);
	}
	@Override
	public boolean exists() {
		return file.exists();
	}
	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}
	@Override
	public boolean isFile() {
		return file.isFile();
	}
	@Override
	public boolean isReadable() {
		// True only for an existing regular file, never for a directory; isWritable uses the same
		// test.
		return exists() && isFile();
	}
	@Override
	public boolean isWritable() {
		return exists() && isFile();
	}
	@Override
	public boolean create() {
		boolean result = true;
		try {
			// Parents are made first so createNewFile can succeed; getParentFile is null for a
			// bare name with no separator, which throws and yields false.
			if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
			if (isDirectoryPath()) {
				file.mkdirs();
			} else {
				// createNewFile returns false when the file already exists; the directory branch
				// keeps true even if mkdirs fails.
				result = file.createNewFile();
			}
		} catch (Exception e) { DebugUtil.error(e.getMessage()); result = false; }
		return result;
	}
	@Override
	public boolean delete() {
		if (file.isDirectory()) return deleteDirectory(file);
		if (file.isFile()) return deleteFile(file);
		return false;
	}
	@Override
	public String[] list() {
		if (! isDirectory()) return null; 
		return file.list();
	}
	public long lastModified() {
		return file.lastModified();
	}
	public long getByteLength() {
		return file.length();
	}
	@Override
	public boolean renameTo(String url) {
		boolean result = false;
		if (exists())  {
			IFileProxy to = FileManager.getInstance().createFileProxy(url);
			if (to != null && !(to instanceof AssetFileProxy))
				result = file.renameTo(((FileProxy)to).file);
		}
		return result;
	}
	@Override
	public boolean copyTo(String url) {
		boolean result = false;
		if (exists()) {
			IFileProxy to = FileManager.getInstance().createFileProxy(url);
			if (to != null && (to instanceof AssetFileProxy) == false) {
				if (isDirectory()) {
					// Directories are copied recursively through copyDirectory, and a file is
					// copied to exactly the target path.
					result = copyDirectory(file.getPath(), ((FileProxy)to).file.getPath());					
				} else {
					result = copyFile(file.getPath(), ((FileProxy)to).file.getPath());
				}
			} 
		}
		return result;
	}

	@Override
	public boolean readData(ByteBuffer buffer){
		boolean result = false;
		try {
			FileInputStream in = new FileInputStream(file);
			FileChannel channel = in.getChannel();
			// A single read: at most buffer.remaining() bytes go in from the buffer's position,
			// and the buffer is not flipped afterwards.
			channel.read(buffer);
			channel.close();
			result = true;
		} catch (Exception e) {
			DebugUtil.error(e.getMessage());
		}
		return result;
	}
	@Override
	public boolean putData(ByteBuffer buffer) {
		boolean result = false;
		try {
			// FileOutputStream truncates an existing file, so the buffer's remaining bytes replace
			// its whole content.
			FileOutputStream out = new FileOutputStream(file);
			FileChannel channel = out.getChannel();
			channel.write(buffer);
			channel.close();
			result = true;
		} catch (Exception e) {
			DebugUtil.error(e.getMessage());
		}
		return result;
	}
	@Override
	public boolean unzipTo(FileProxy dest) {
		boolean result = true;
		ZipInputStream zipStream = null;
		try {
			zipStream = new ZipInputStream( new BufferedInputStream(new FileInputStream(file)) );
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
     		
     		// dest "/data/out/" with entry "img/a.png" gives "/data/out/img/a.png"; dest
     		// "/data/out" would give "/data/outimg/a.png", which isInsideDirectory rejects, so the
     		// entry is skipped.
     		String path = dest.getPath()+zipEntry.getName();
     		if (!isInsideDirectory(dest.getPath(), path)) {
     			zipStream.closeEntry();
     			continue;
     		}
     		FileProxy curr = new FileProxy(path);
    		// create's result is ignored: for an existing file it returns false, yet the stream
    		// below still overwrites that file.
    		curr.create();
        if (!curr.isDirectory()) {
          // out put file
				  BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));

           // read buffer
           int size = 0;
           while ((size = zipStream.read(buffer)) != -1) {
             out.write(buffer, 0, size);
           }

           out.close();
           zipStream.closeEntry();
				}
      }
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		try {
			// Runs after both success and failure, so the archive stream is closed either way.
			zipStream.close();
		} catch (Exception e) {
		}
		return result;
	}

	private static boolean isInsideDirectory(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// Canonical paths resolve "../" in entry names first; the added separator keeps
		// "/data/out2" from counting as inside "/data/out".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	public static boolean deleteDirectory(File directory) {
		File list[] = directory.listFiles();
		for (File p : list) {
			if (p.isDirectory()) {
				// Stops at the first child that cannot be removed, leaving the remaining entries
				// in place.
				if (!deleteDirectory(p)) return false;
			} else if (p.isFile()) {
				if (!deleteFile(p)) return false;
			}
		}
		// The directory's own delete result is not checked, so true means only that all children
		// were removed.
		directory.delete();
		return true;
	}
	public static boolean deleteFile(File file) {
		return file.delete();
	}
	public static boolean copyDirectory(String src, String dst) {
		File dir = new File(src);
		File list[] = dir.listFiles();
		for (File p : list) {
			if (p.isFile()) {
				// Each child lands at dst + "/" + name; directories appear only as parents that
				// copyFile creates, so an empty subdirectory is not reproduced.
				if (!copyFile(p.getAbsolutePath(), dst+"/"+p.getName())) return false;
			} else if (p.isDirectory()) {
				if (!copyDirectory(p.getAbsolutePath(), dst+"/"+p.getName())) return false;
			}
		}
		return true;
	}
	public static boolean copyFile(String src, String dst) {
		boolean result = false;
		try {
			// File drops the trailing '/', so this creates dst's parent directories, not dst
			// itself.
			new File(dst+"/").getParentFile().mkdirs();
			FileChannel srcCh = new FileInputStream(src).getChannel();
			FileChannel dstCh = new FileOutputStream(dst).getChannel();
			// Transferring from position 0 for the full source size copies the whole file.
			srcCh.transferTo(0, srcCh.size(), dstCh);
			srcCh.close();
			dstCh.close();
			result = true;
		} catch (Exception e) {
			DebugUtil.error(e.getMessage());
		}
		return result;
	}
}
