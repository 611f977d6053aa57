/*
 * Holds one HTTP cache entry: its key, body bytes and response headers such as Expires,
 * Last-Modified and Cache-Control. Setters mark the entry updated when a value changes, and
 * setData also marks the body as changed. save hands the entry to HttpCacheManager together with
 * that body flag, so the manager knows whether to write the body too. The body is read lazily
 * through the manager on the first getData.
 */
package com.talritia.net.http.cache;

import com.talritia.util.DateUtil;
import com.talritia.util.DebugUtil;

public class HttpCache {

	private byte[] data;

	boolean updated = false;
	private boolean dataUpdated = false;

	private String extension = "";
	private long expires = 0;
	private long lastModified = 0;
	private String cacheControl = "";
	/**
	 * -1 means no id has been assigned yet; save accepts an entry that has an id even when no body
	 * is in memory.
	 */
	private int id = -1;
	private String key;

	HttpCache(String key) {
		this.key = key;
	}

	public boolean isUpdated() {
		return updated;
	}

	public boolean isDataUpdated() {
		return dataUpdated;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
		// Unlike the other setters, this one marks the entry updated even when the value is
		// unchanged.
		updated = true;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		if (this.expires != expires) {
			this.expires = expires;
			updated = true;
		}
	}

	public void setExpires(String time) {
		// RFC1123ToLong returns -1 for a date it cannot parse, and that leaves the old value in
		// place.
		long result = DateUtil.RFC1123ToLong(time);
		if (result != -1) {
			setExpires(result);
		}
	}

	public boolean isExpired() {
		// The default expires of 0 makes a new entry count as expired until a date is set.
		return expires <= System.currentTimeMillis();
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		if (this.lastModified != lastModified) {
			this.lastModified = lastModified;
			updated = true;
		}
	}

	public void setLastModified(String lastModified) {
		long result = DateUtil.RFC1123ToLong(lastModified);
		if (result != -1) {
			setLastModified(result);
		}
	}

	public String getCacheControl() {
		return cacheControl;
	}

	public void setCacheControl(String cacheControl) {
		if (this.cacheControl.compareTo(cacheControl) != 0) {
			this.cacheControl = cacheControl;
			updated = true;
		}
	}

	public byte[] getData() {

		if (data == null) {
			// Loaded from the manager on first use; a null result means the next call asks the
			// manager again.
			data = HttpCacheManager.getInstance().getCacheData(this);
		}

		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		dataUpdated = true;
		updated = true;
	}

	public String getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void save() {
		// Saves only when something changed and there is either body data in memory or an id.
		// Failures are logged with the key and not rethrown.
		if (isUpdated() && (data != null || id != -1)) {
			try {
				HttpCacheManager.getInstance().saveCache(this, isDataUpdated());
			} catch (Exception e) {
				DebugUtil.error("HttpCache save fail! :" + getKey());
			}
		}
	}

}
