/*
 * Base for API groups: subclasses share one factory and sender and call send with a type,
 * parameters and listener. send builds a request through the factory and hands it to the sender.
 * Any exception becomes a log entry plus a NOT_PROCCESS_ERROR callback, so callers never see a
 * thrown error.
 */
package com.talritia.mbaas.api;

import com.talritia.mbaas.HerlockLog;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class ApiBase {
	protected static final String KEY_RESULT = "result";

	protected final ApiSender mSender;
	protected final ApiRequestFactory mFactory;

	/**
	 * Fallback listener that only logs the status code and body of a successful response; errors
	 * use ApiListener's default logging.
	 */
	protected static final ApiListener defaultListener = new ApiListener() {
		@Override
		public void onSuccess(ApiRequest request, int statusCode,
				Header[] headers, JSONObject response) {
			HerlockLog.log("onSuccess:" + String.valueOf(statusCode));
			HerlockLog.log(response.toString());
		}
	};

	public ApiBase(ApiRequestFactory factory, ApiSender sender) {
		mSender = sender;
		mFactory = factory;
	}

	protected void handleError(Exception e) {
		e.printStackTrace();
		HerlockLog.errorLog(e.getMessage());
	}

	/**
	 * A null params map throws NullPointerException, which is caught, logged and handed to the
	 * listener as NOT_PROCCESS_ERROR like any other failure.
	 */
	protected void send(ApiType type, Map<String, String> params,
			ApiListener listener) {
		try {

			JSONObject jsonParams = new JSONObject();
			for (String key : params.keySet()) {
				jsonParams.put(key, params.get(key));
			}

			mSender.send(mFactory.create(type, jsonParams, listener));

		} catch (Exception e) {
			handleError(e);
			if (listener != null) {
				listener.onError(null, ApiErrorCode.NOT_PROCCESS_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Passes the JSON object to the factory as is; createPath removes the path keys it
	 * substitutes, so the caller's object is modified.
	 */
	protected void send(ApiType type, JSONObject jsonParams,
			ApiListener listener) {
		try {
			mSender.send(mFactory.create(type, jsonParams, listener));

		} catch (Exception e) {
			handleError(e);
			if (listener != null) {
				listener.onError(null, ApiErrorCode.NOT_PROCCESS_ERROR, e.getMessage());
			}
		}
	}
}
