/*
 * Callback base: the string-body onSuccess parses the response as JSON and forwards it to the
 * abstract JSON onSuccess, and on a parse failure it calls onError with INVALID_JSON_RESPONSE.
 */
package com.talritia.mbaas.api;

import com.talritia.mbaas.HerlockLog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiListener {

	public abstract void onSuccess(ApiRequest request, int statusCode,
			Header[] headers, JSONObject response);

	/**
	 * The default only logs; subclasses override it to react to failures.
	 */
	public void onError(ApiRequest request, int errorCode, String message) {
		HerlockLog.errorLog("error");
		HerlockLog.errorLog(message);
	}

	public void onSuccess(ApiRequest request, int statusCode, Header[] headers,
			String response) {
		try {
			JSONObject json = new JSONObject(response);
			onSuccess(request, statusCode, headers, json);
		} catch (JSONException e) {
			HerlockLog.log(e.getMessage());
			HerlockLog.log(response);
			onError(request, ApiErrorCode.INVALID_JSON_RESPONSE, e.getMessage());
		}
	}

}
