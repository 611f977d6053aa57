/*
 * Registers this device's push token with the backend installation endpoints and reports push
 * opens. The installation id is kept in backend preferences under "installationId". registerPush
 * creates an installation when none is stored and updates it otherwise. The create callback stores
 * the returned id on 201; on 409 it stores the id and then sends an update. deletePush drops the
 * stored id after a 200. Every request is queued through mSender, so results arrive later through
 * listeners.
 */
package com.talritia.mbaas.api.push;

import android.os.Build;

import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.HerlockLog;
import com.talritia.mbaas.api.ApiBase;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequest;
import com.talritia.mbaas.api.ApiRequestFactory;
import com.talritia.mbaas.api.ApiSender;
import com.talritia.mbaas.api.ApiType;
import com.talritia.mbaas.api.exception.ApiCallException;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApi extends ApiBase {

	public static final String KEY_PUSH_TITLE = "title";
	public static final String KEY_PUSH_MESSAGE = "message";
	public static final String KEY_PUSH_ID = "x-hmb-push-id";
	public static final String KEY_INSTALLATION_ID = "installationId";

	public PushApi(ApiRequestFactory factory, ApiSender sender) {
		super(factory, sender);
	}

	/**
	 * Builds the device body shared by the calls below; deviceToken and installationId are left
	 * out when null, and appVersion is fixed.
	 */
	private JSONObject createRegisterPushParam(String token, String installationId) throws JSONException {
		JSONObject params = new JSONObject();

		// デバイス種別 "android" or "ios"
		params.put("deviceType", "android");

		params.put("appVersion", "1.0");

		// OSバージョン
		params.put("sdkVersion", Build.VERSION.SDK);

		// 言語種別 fr" "en" etc
		Locale localeInfo = Locale.getDefault();
		params.put("lang", localeInfo.getLanguage());

		// タイムゾーン
		TimeZone tz = TimeZone.getDefault();
		// getDisplayName gives the localized long name, such as "Japan Standard Time", not a zone
		// ID like "Asia/Tokyo".
		String standardName = tz.getDisplayName();
		params.put("timeZone", standardName);

		if (token != null) {
			params.put("deviceToken", token);
		}

		if (installationId != null) {
			params.put("installationId", installationId);
		}

		return params;
	}

	/**
	 * 保存済みのinstallationIdを元に更新
	 * @throws ApiCallException 
	 * @throws JSONException 
	 */
	public void updatePush() throws ApiCallException, JSONException {
		// The token is null, so deviceToken is left out; if storage returns the "" default,
		// installationId is sent as an empty string.
		updatePush(null, getInstallationId());
	}

	/**
	 * installationIdを元に更新
	 * @param token the device token to send, or null to keep the stored one
	 * @param installationId
	 * @throws ApiCallException 
	 * @throws JSONException 
	 */
	private void updatePush(String token, String installationId) throws ApiCallException, JSONException {
		JSONObject inParam = createRegisterPushParam(token, installationId);

		ApiRequest request = mFactory.create(ApiType.INSTALLATION_UPDATE, inParam, defaultListener);
		mSender.send(request);
	}

	/**
	 * push開封通知
	 * 
	 * @param pushId
	 * @throws JSONException
	 * @throws ApiCallException
	 */
	public void openPush(String pushId) throws ApiCallException, JSONException {
		// The pushId is sent along with the same device fields.
		JSONObject inParam = createRegisterPushParam(null, null);
		inParam.put("pushId", pushId);

		ApiRequest request = mFactory.create(ApiType.PUSH_OPEN, inParam, defaultListener);
		mSender.send(request);
	}

	private String getInstallationId() {
		// "" is the default, and callers treat empty as meaning no installation is registered.
		return HerlockBackend.getBackendStorage().getPreferencesString(KEY_INSTALLATION_ID, "");
	}

	/**
	 * Push登録
	 * @param pushToken
	 * @throws ApiCallException 
	 * @throws JSONException 
	 */
	public void registerPush(final String pushToken) throws ApiCallException, JSONException {
		String installationId = getInstallationId();
		if (installationId != null && !installationId.isEmpty()) {
			// 更新
			updatePush(pushToken, installationId);

		} else {
			// 新規登録
			JSONObject params = createRegisterPushParam(pushToken, null);

			ApiRequest request = mFactory.create(ApiType.INSTALLATION_CREATE, params, new ApiListener() {

				@Override
				public void onSuccess(ApiRequest request, int statusCode, Header[] headers, JSONObject body) {
					HerlockLog.log(body.toString());

					// On 409 the body's result holds the existing id; it is stored first, so
					// getInstallationId() below reads it for the update.
					if (statusCode == HttpStatus.SC_CONFLICT) {
						PushApi.this.updateInstallationId(body);

						try {
							PushApi.this.updatePush(pushToken, getInstallationId());
						} catch (Exception e) {
							// onSuccess declares no checked exceptions, so failures building or
							// queuing the update are passed to handleError.
							PushApi.this.handleError(e);
						}

					} else if (statusCode == HttpStatus.SC_CREATED) {
						PushApi.this.updateInstallationId(body);
					}
				}

			});

			mSender.send(request);
		}
	}

	private void updateInstallationId(JSONObject body) {
		try {
			// A missing "result" or "installationId" throws JSONException, which goes to
			// handleError and leaves the stored id unchanged.
			JSONObject result = body.getJSONObject("result");
			if (result != null) {
				HerlockBackend.getBackendStorage()
						.putPreferencesString(KEY_INSTALLATION_ID, result.getString(KEY_INSTALLATION_ID));
			}

		} catch (JSONException e) {
			handleError(e);
		}
	}

	/**
	 * push削除
	 * @throws JSONException 
	 * @throws ApiCallException 
	 */

	public void deletePush() throws ApiCallException, JSONException {
		String installationId = getInstallationId();
		// With no stored id this does nothing and sends nothing, so no listener is called.
		if (installationId != null && !installationId.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put(KEY_INSTALLATION_ID, installationId);

			ApiRequest request = mFactory.create(ApiType.INSTALLATION_DELETE, params, new ApiListener() {

				@Override
				public void onSuccess(ApiRequest request, int statusCode, Header[] headers, JSONObject body) {
					HerlockLog.log(body.toString());

					// The deleted id is forgotten, so a later registerPush creates a new installation.
					if (statusCode == HttpStatus.SC_OK) {
						HerlockBackend.getBackendStorage().removePreferences(KEY_INSTALLATION_ID);
					}
				}

			});
			mSender.send(request);
		}
	}

}
