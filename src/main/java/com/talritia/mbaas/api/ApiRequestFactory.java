/*
 * Builds ApiRequest objects from an ApiType: the type's HTTP method picks the request subclass,
 * and its path template has :name placeholders replaced from the params. Only POST and PUT receive
 * the remaining params as payload. Host, scheme and version are copied from the factory into each
 * request, so changing them affects only requests created afterwards.
 */
package com.talritia.mbaas.api;

import com.talritia.mbaas.api.exception.ApiCallException;
import com.talritia.mbaas.api.method.ApiDelete;
import com.talritia.mbaas.api.method.ApiGet;
import com.talritia.mbaas.api.method.ApiPost;
import com.talritia.mbaas.api.method.ApiPut;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestFactory {
	protected String mHost = "localhost";
	protected String mScheme = "https";

	private int mApiVersion = 1;

	// ":" で始まるパスパラメータ名
	private final Pattern pattern = Pattern.compile(":[\\w_]+");

	public ApiRequestFactory() {
	}

	public void setScheme(String scheme) {
		this.mScheme = scheme;
	}

	public void setApiVersion(int version) {
		mApiVersion = version;
	}

	public void setHost(String host) {
		mHost = host;
	}

	private ApiRequest createBaseRequest(ApiType api) {
		ApiRequest ret = null;

		// リクエストタイプで作成
		switch (api.method()) {
		case POST:
			ret = new ApiPost();
			break;
		case PUT:
			ret = new ApiPut();
			break;
		case DELETE:
			ret = new ApiDelete();
			break;
		case GET:
		// Any method other than POST, PUT or DELETE falls back to GET.
		default:
			ret = new ApiGet();
			break;
		}

		return ret;
	}

	private String createPath(ApiType api, JSONObject params)
			throws ApiCallException {

		String apiPath = api.path();
		Matcher match = pattern.matcher(apiPath);

		try {
			while (match.find()) {
				String key = match.group();
				if (key.length() <= 1) {
					continue;
				}

				String[] splits = key.split(":");

				key = splits[1];

				// A placeholder without a matching param aborts with ApiCallException; a null
				// params object throws NullPointerException instead.
				if (!params.has(key)) {
					throw new ApiCallException("lack params");
				}

				// Example: /users/:id with id=5 becomes /users/5; the key is then removed from
				// params so it is not also sent in the payload, which mutates the caller's object.
				apiPath = apiPath.replace(":" + key, params.getString(key));
				// JSONObjectから対象のキーを消す
				params.remove(key);
			}
		} catch (JSONException e) {
			throw new ApiCallException("json error:" + e.getMessage());
		}
		return apiPath;
	}

	private boolean isNeedPayload(ApiType api) {
		return api.method() == ApiRequestMethod.POST
				|| api.method() == ApiRequestMethod.PUT;
	}

	/**
	 * リクエストオブジェクトの生成.
	 * 
	 * @param api
	 * @param params
	 * @return
	 * @throws ApiCallException
	 */
	public ApiRequest create(ApiType api, JSONObject params)
			throws ApiCallException {
		return create(api, params, null);
	}

	/**
	 * リクエストオブジェクトの生成.
	 * 
	 * @param api
	 * @param params
	 *            POST, PUTのペイロードとして使用される
	 * @param listener
	 * @return
	 * @throws ApiCallException
	 */
	public ApiRequest create(ApiType api, JSONObject params,
			ApiListener listener) throws ApiCallException {

		ApiRequest ret = createBaseRequest(api);

		ret.setHost(mHost);
		ret.setScheme(mScheme);
		ret.setApiVersion(mApiVersion);
		// createPath runs before setPayload, so placeholder keys are already gone from the
		// payload.
		ret.setPath(createPath(api, params));

		if (isNeedPayload(api)) {
			ret.setPayload(params);
		}

		if (listener != null) {
			ret.setListener(listener);
		}

		return ret;
	}
}
