/*
 * Common contract for a path-backed entry that can be queried, created, deleted, listed, renamed,
 * copied, read into or written from a ByteBuffer, and unzipped into a FileProxy directory.
 */
package com.talritia.filesystem.android;

import java.nio.ByteBuffer;

public interface IFileProxy {
	public String getPath();
	public boolean exists();
	public boolean isDirectory();
	public boolean isFile();
	public boolean isReadable();
	public boolean isWritable();
	public boolean create();
	public boolean delete();
	public long lastModified();
	public long getByteLength();
	public String[] list();
	public boolean renameTo(String url);
	public boolean copyTo(String url);
	public boolean readData(ByteBuffer buffer);
	public boolean putData(ByteBuffer buffer);
	public boolean unzipTo(FileProxy dest);
}
