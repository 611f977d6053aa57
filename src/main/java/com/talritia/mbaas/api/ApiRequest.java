/*
 * Describes one HTTP call. Setters fill scheme, host, version, path, extra headers and a JSON
 * payload, and create turns them into an Apache HttpRequestBase through the subclass's
 * createRequestBase. onSuccess and onError relay results to the listener. The URL is built from
 * scheme, host and the versioned path, with optional query parameters. Payload and headers start
 * empty, so a request with no payload set sends an empty JSON object.
 */
package com.talritia.mbaas.api;

import android.net.Uri;

import com.talritia.mbaas.HerlockLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest {
	private ApiListener mListener;
	private String mPath;
	protected String mHost;
	protected String mScheme;
	protected Map<String, String> mHeaders = new HashMap<String, String>();
	protected JSONObject mPayload = new JSONObject();

	private int mApiVersion;

	public ApiRequest() {
	}

	/**
	 * スキームを指定可能.期待値:"https"
	 * 
	 * @param scheme
	 */
	public void setScheme(String scheme) {
		this.mScheme = scheme;
	}

	public void setApiVersion(int version) {
		mApiVersion = version;
	}

	public void setListener(ApiListener listener) {
		mListener = listener;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public void setHost(String host) {
		mHost = host;
	}

	public void addHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	public void removeHeader(String key) {
		mHeaders.remove(key);
	}

	public void setPayload(JSONObject params) {
		if (params != null) {
			// A null payload keeps the current object, so the body is never null.
			mPayload = params;
		}
	}

	public void addPayload(String key, String value) {
		try {
			mPayload.put(key, value);
		} catch (JSONException e) {
			HerlockLog.errorLog(e.getMessage());
		}
	}

	public void removePayload(String key) {
		mPayload.remove(key);
	}

	protected String getApiPath() {
		// Example: version 1 with path /users gives /v1/users.
		return "/v" + String.valueOf(mApiVersion) + mPath;
	}

	public String getApiUrl() {
		return getApiUrl(null);
	}

	/**
	 * リクエストURLを取得.
	 * 
	 * @return API URL
	 */
	public String getApiUrl(JSONObject queryParams) {
		Uri.Builder builder = new Uri.Builder().scheme(mScheme)
				.authority(mHost).path(getApiPath());

		// Each key becomes a query parameter; a value that cannot be read as a string is logged
		// and skipped, and the other parameters are kept.
		if (queryParams != null) {
			Iterator<String> iter = queryParams.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
					builder.appendQueryParameter(key,
							queryParams.getString(key));
				} catch (JSONException e) {
					HerlockLog.errorLog(e.getMessage());
				}
			}
		}
		Uri url = builder.build();
		return url.toString();
	}

	/**
	 * リクエスト発行前チェック.
	 * 
	 * @return
	 */
	private boolean isValidRequest() {
		return true;
	}

	/**
	 * リクエストエンティティ生成.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected StringEntity createRequestEntity()
			throws UnsupportedEncodingException {
		// The body is the payload's JSON text encoded as UTF-8.
		return new StringEntity(mPayload.toString(), "UTF-8");
	}

	/**
	 * リクエストベース生成.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public HttpRequestBase create() throws UnsupportedEncodingException {
		HttpRequestBase request = null;

		if (isValidRequest()) {
			// Logs the URL without query parameters before building.
			HerlockLog.log(getApiUrl(null));

			request = createRequestBase();

			// The Host header is set from mHost first, so an added header named Host overrides it
			// in the loop below.
			request.setHeader("Host", mHost);

			for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		return request;
	}

	/**
	 * Listenerにレスポンスを返す.
	 * 
	 * @param statusCode
	 * @param headers
	 * @param response
	 */
	public void onSuccess(int statusCode, Header[] headers, String response) {
		// Without a listener, results are dropped silently.
		if (mListener != null) {
			mListener.onSuccess(this, statusCode, headers, response);
		}
	}

	/**
	 * Listenerへエラー通知.
	 * 
	 * @param errorCode
	 * @param message
	 */
	public void onError(int errorCode, String message) {
		if (mListener != null) {
			mListener.onError(this, errorCode, message);
		}
	}

	/**
	 * HttpRequestBase作成.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected abstract HttpRequestBase createRequestBase()
			throws UnsupportedEncodingException;
}
