/*
 * Wraps the user create, get, update and delete calls, sending each through ApiBase's send with a
 * map of string parameters. The userId kept in backend storage links them. createUser saves it
 * from the server's result, the get and update overloads fall back to it when no id is passed, and
 * deleteUser removes it once the server confirms. createUser has to succeed before
 * getUser(listener) can work, and createUser sends nothing while an id is stored.
 */
package com.talritia.mbaas.api.user;

import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.api.ApiBase;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequest;
import com.talritia.mbaas.api.ApiRequestFactory;
import com.talritia.mbaas.api.ApiSender;
import com.talritia.mbaas.api.ApiType;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * UserApi
 */
public class UserApi extends ApiBase {

    private static final String KEY_USER_ID = "userId";

    public UserApi(ApiRequestFactory factory, ApiSender sender) {
        super(factory, sender);
    }

    /**
     * ストレージに保存したuserIdを取得する。
     *
     * @return userId
     */
    public String getUserId() {
        HerlockBackend.Storage storage = HerlockBackend.getBackendStorage();
        // Returns an empty string when nothing is stored; every caller here treats an empty result
        // as meaning no user has been created yet.
        return storage.getPreferencesString(KEY_USER_ID, "");
    }

    /**
     * ユーザーの新規作成<br/>
     * すでにストレージに保存したuserIdが存在する場合は新しくユーザーを作成しない。
     *
     * @param params  ユーザのプロパティ
     * @param listener API実行のListener <br/>
     */
    public void createUser(Map<String, String> params, final ApiListener listener) {

        // 既にユーザーが生成されていたら
        if (!getUserId().isEmpty()) {
            // While an id is stored, nothing is sent and the listener gets no callback, so an
            // earlier user is not replaced by this method.
            return;
        }

        // Forwards both callbacks; a null listener is allowed and simply gets nothing.
        send(ApiType.USER_ADD, params, new ApiListener() {
            @Override
            public void onSuccess(final ApiRequest request, final int statusCode, final Header[] headers, final JSONObject response) {
                // The new user's id is stored: the other methods read it from the storage.
                JSONObject result = response.optJSONObject(KEY_RESULT);
                // A response without a result object, or without a userId inside it, still reaches
                // the listener, but nothing is stored, so a later createUser sends the request
                // again.
                if (result != null && result.has(KEY_USER_ID)) {
                    HerlockBackend.getBackendStorage().putPreferencesString(KEY_USER_ID, result.optString(KEY_USER_ID));
                }
                if (listener != null) {
                    listener.onSuccess(request, statusCode, headers, response);
                }
            }
            @Override
            public void onError(final ApiRequest request, final int errorCode, final String errorMsg) {
                if (listener != null) {
                    listener.onError(request, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * ユーザーのプロパティ取得<br/>
     * ストレージに保存している userIdからユーザーのプロパティを取得する
     *
     * @param listener API実行のListener
     */
    public void getUser(final ApiListener listener) {
        // Passing null makes the overload below use the stored id.
        getUser(null, listener);
    }

    /**
     * ユーザーのプロパティ取得<br/>
     * 指定したuserIdからユーザーのプロパティを取得する。<br/>
     * userIdがnullの場合にはストレージに保存している userIdを使用して取得を行う。
     *
     * @param userId　対象のユーザーID
     * @param listener API実行のListener
     */
    public void getUser(String userId, final ApiListener listener) {

        Map<String, String> params = new HashMap<>();
        if (userId != null) {
            params.put(KEY_USER_ID, userId);
        } else {
            if (getUserId().isEmpty()){
                // With no id passed and none stored, this throws before any request is made, so
                // the listener is not called.
                throw new NullPointerException(KEY_USER_ID+" is null.");
            }
            params.put(KEY_USER_ID, getUserId());
        }
        send(ApiType.USER_GET, params, listener);
    }

    /**
     * ユーザーのプロパティ更新
     * ストレージに保存している userIdに対して、プロパティを更新する
     *
     * @param params	更新対象のパラメータ情報
     * @param listener API実行のListener
     */
    public void updateUser(Map<String, String> params, final ApiListener listener) {
        updateUser(null, params, listener);
    }


    /**
     * ユーザーのプロパティ更新<br/>
     * 指定した userIdに対して、プロパティを更新する<br/>
     * userIdがnullの場合にはストレージに保存している userIdを指定する
     *
     * @param userId　対象のユーザーID
     * @param listener API実行のListener
     */
    public void updateUser(String userId, Map<String, String> params, final ApiListener listener) {

        if (userId != null) {
            // The id is written into the caller's own map, so that map holds userId after the call
            // returns.
            params.put(KEY_USER_ID, userId);
        } else {
            // With no id passed and none stored, the update is sent without a userId entry.
            if (!getUserId().isEmpty()) {
                params.put(KEY_USER_ID, getUserId());
            }
        }
        send(ApiType.USER_UPDATE, params, listener);
    }


    /**
     * ユーザーの削除
     * ストレージに保存している UserIdのユーザーを削除する
     *
     * @param listener API実行のListener
     */
    public void deleteUser(final ApiListener listener) {
        // 既にユーザーが生成されていたら
        if (!getUserId().isEmpty()) {
            // Reached only when an id is stored; otherwise the method returns with no request and
            // no callback. A fresh map is built here, unlike updateUser, which writes into the
            // caller's map.
            Map<String, String> params = new HashMap<>();
            params.put(KEY_USER_ID, getUserId());
            send(ApiType.USER_DELETE, params, new ApiListener() {
                @Override
                public void onSuccess(ApiRequest request, int statusCode, Header[] headers, JSONObject response) {
                    // The stored id is removed only after the server reports success. On error it
                    // stays, so createUser keeps skipping and deleteUser can be called again.
                    HerlockBackend.getBackendStorage().removePreferences(KEY_USER_ID);
                    if (listener != null) {
                        listener.onSuccess(request, statusCode, headers, response);
                    }
                }
                @Override
                public void onError(final ApiRequest request, final int errorCode, final String errorMsg) {
                    if (listener != null) {
                        listener.onError(request, errorCode, errorMsg);
                    }
                }
            });
        }
    }

}
