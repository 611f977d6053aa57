/*
 * Holds the single backend client: initialize builds it from the app's string resources (API key,
 * secret, sender id) and configures one request factory with scheme, host and API version. It then
 * either opens the push whose id came in the launching intent or starts push registration. The
 * push, user and ranking accessors lazily create API objects that share that factory, and each
 * gets a new sender with the same handler and credentials. A weakly held context backs string
 * lookup, network checks and the preferences-based Storage, so these fail or return null once the
 * context is gone.
 */
package com.talritia.mbaas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talritia.mbaas.api.ApiErrorCode;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequest;
import com.talritia.mbaas.api.ApiRequestFactory;
import com.talritia.mbaas.api.ApiSender;
import com.talritia.mbaas.api.ApiType;
import com.talritia.mbaas.api.ApiUtil;
import com.talritia.mbaas.api.exception.ApiCallException;
import com.talritia.mbaas.api.push.PushApi;
import com.talritia.mbaas.api.ranking.RankingApi;
import com.talritia.mbaas.api.user.UserApi;
import com.talritia.mbaas.push.GCMRegister;
import com.talritia.mbaas.push.GCMRegisterTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class HerlockBackend {
	private static final String DEFAULT_API_SCHEME = "https";
	private static final String DEFAULT_API_HOST = "api.backend.example";
	private static final int DEFAULT_API_VERSION = 1;

	private static final String META_API_KEY = "herlock_baas_api_key";
	private static final String META_SECRET_KEY = "herlock_baas_secret_key";
	private static final String META_SENDER_ID = "herlock_baas_sender_id";

	/**
	 * Null until initialize runs; getInstance and getBackendStorage depend on it.
	 */
	private static HerlockBackend mBackend;

	private String mApiKey;
	private String mSecret;

	private Map<String, RankingApi> mRankings;

	private ApiRequestFactory mFactory;
	private Handler mHandler;

	/**
	 * Held weakly; a cleared reference makes getString return null and makes getStorage throw when
	 * no Storage exists yet.
	 */
	private WeakReference<Context> mContextRef;

	/**
	 * Herlock BaaSの現在のインスタンスを取得.
	 * @return
	 */
	public static HerlockBackend getInstance() {
		return mBackend;
	}

	public static Storage getBackendStorage() {
		return getInstance().getStorage();
	}

	/**
	 * Herlock BaaSのインスタンスを作成
	 * @param context
	 */
	private HerlockBackend(Context context) {
		// The context must be set before the getString calls below, which read it.
		setContext(context);

		mApiKey = getString(META_API_KEY);
		mSecret = getString(META_SECRET_KEY);

		mFactory = new ApiRequestFactory();
		mFactory.setApiVersion(DEFAULT_API_VERSION);
		mFactory.setHost(DEFAULT_API_HOST);
		mFactory.setScheme(DEFAULT_API_SCHEME);

		// The no-argument Handler binds to the looper of the thread running initialize, and every
		// sender shares it.
		mHandler = new Handler();

		mRankings = new HashMap<String, RankingApi>();
	}

	/**
	 * Herlock BaaSを初期化・プッシュ通知の外部からの起動を確認.
	 * 
	 * @param activity
	 */
	public static void initialize(Activity activity) {
		// Each call replaces the previous instance and drops its cached push, user, ranking and
		// storage objects.
		mBackend = new HerlockBackend(activity.getApplicationContext());

		// GCMへのレジストレーションの実行
		String sender = mBackend.getString(META_SENDER_ID);
		// Push handling is skipped when the sender-id resource is missing or empty.
		if (sender != null && !sender.isEmpty()) {
			checkReceivePush(activity, sender);
		}
	}

	/**
	 * SDKが一時的に入出力を使うためのストレージの取得.
	 * @return
	 */
	public synchronized Storage getStorage() {
		// Created lazily once; synchronized so that concurrent callers share one Storage.
		if (mStorage == null) {
			Context context = mContextRef.get();
			if (context != null) {
				mStorage = new Storage(context);
			}
		}

		if (mStorage == null) {
			throw new NullPointerException("context is null");
		}

		return mStorage;
	}

	/**
	 * ネットワーク環境の確認.
	 * 
	 * @return
	 */
	public boolean isConnectNetwork() {
		Context context = mContextRef.get();
		// A cleared context reference is passed on as null.
		return ApiUtil.isConnected(context);
	}

	/**
	 * 文字列リソースの取得.
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		String val = null;

		try {
			Context context = mContextRef.get();

			// Looks the key up as a string resource by name; a missing resource or a cleared
			// context ends in the catch, which leaves null.
			int id = context.getResources().getIdentifier(key, "string",
					context.getPackageName());
			val = context.getString(id);

		} catch (Exception exception) {
		}
		return val;
	}

	/**
	 * サーバー日付の取得.
	 * 
	 * @param listener
	 */
	public void serverDate(ApiListener listener) {
		// An ApiCallException is logged and handed to the listener as NOT_PROCCESS_ERROR.
		try {
			ApiRequest request = mFactory.create(ApiType.DATE, null, listener);
			ApiSender sender = createSender();
			sender.send(request);
		} catch (ApiCallException e) {
			HerlockLog.errorLog(e.getMessage());
			if (listener != null) {
				listener.onError(null, ApiErrorCode.NOT_PROCCESS_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * サーバーへのping.
	 * 
	 * @param listener
	 */
	public void pingTest(ApiListener listener) {
		// Same flow as serverDate with the PING type: build, send, and report an ApiCallException
		// to the listener as NOT_PROCCESS_ERROR.
		try {
			ApiRequest request = mFactory.create(ApiType.PING, null, listener);
			ApiSender sender = createSender();
			sender.send(request);
		} catch (ApiCallException e) {
			HerlockLog.errorLog(e.getMessage());
			if (listener != null) {
				listener.onError(null, ApiErrorCode.NOT_PROCCESS_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * API送信のためのインスタンスを初期化.
	 * 
	 * @return
	 */
	private ApiSender createSender() {
		// Each sender carries the shared handler plus the key and secret read at construction.
		return new ApiSender(mHandler, mApiKey, mSecret);
	}

	private void setContext(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}

	/**
	 * プッシュ通知システムの確認を行う.
	 * 
	 * @param activity
	 * @param senderId
	 */
	private static void checkReceivePush(Activity activity, String senderId) {
		HerlockBackend instance = getInstance();

		// intentに`x-hmb-push-id`が含まれていなければGCMへのレジストレーションをする
		Intent intent = activity.getIntent();
		// An intent extra named x-hmb-push-id marks a launch from a push notification; its id is
		// reported through openPush instead of registering again.
		if (intent != null && intent.hasExtra("x-hmb-push-id")) {
			// PUSHのオープンを実行
			String pushId = intent.getStringExtra("x-hmb-push-id");

			try {
				// Any exception from opening the push is logged, so initialize still completes.
				instance.getPush().openPush(pushId);
			} catch (Exception e) {
				HerlockLog.errorLog(e.getMessage());
			}
		} else {
			// GCMへのレジストレーションを行う
			registerRemotePush(activity, senderId);
		}
	}

	/**
	 * GCMへのレジストレーションを行う.
	 * 
	 * @param activity
	 * @param senderId
	 */
	public static void registerRemotePush(Activity activity, String senderId) {
		// If a device or manifest check throws, the catch logs it and no registration task starts.
		try {
			// デバイスがサポートしているか確認
			GCMRegister.checkDevice(activity);
			// マニフェストの設定が正しいか確認
			GCMRegister.checkManifest(activity);

			// GCMレジストレーションを非同期で行う
			if (GCMRegister.isSupportPlayServices(activity)) {
				// The task gets the application context rather than the activity.
				new GCMRegisterTask(activity.getApplicationContext(), senderId)
						.execute((Void) null, (Void) null, (Void) null);
			}

		} catch (Exception e) {
			HerlockLog.errorLog(e.getMessage());
		}
	}

	/**
	 * 初期化してるかチェック
	 * @return
	 */
	private boolean isInitialized() {
		// True once the constructor has run, since both fields are set there.
		return mFactory != null && mContextRef != null;
	}

	private PushApi mPush;

	/**
	 * プッシュ通知にまつわる機能にアクセス.
	 * 
	 * @return
	 */
	public synchronized PushApi getPush() {
		// Created once per backend and reused; stays null while isInitialized is false.
		if (mPush == null && isInitialized()) {
			mPush = new PushApi(mFactory, createSender());
		}
		return mPush;
	}

	private UserApi mUser;

	/**
	 * Users of the app; null before the backend is initialized.
	 */
	public synchronized UserApi getUser() {
		if (mUser == null && isInitialized()) {
			mUser = new UserApi(mFactory, createSender());
		}
		return mUser;
	}

	/**
	 * ランキングの管理.
	 * 
	 * @param rankingId
	 * @return
	 */
	public RankingApi getRanking(String rankingId) {
		return getRanking(rankingId, null);
	}

	/**
	 * ランキングの管理.
	 * 
	 * @param rankingId
	 * @param uuId
	 * @return
	 */
	public synchronized RankingApi getRanking(String rankingId, String uuId) {
		// One RankingApi per ranking id; uuId matters only on first creation, so a later call with
		// another uuId returns the cached object unchanged.
		if (!mRankings.containsKey(rankingId)) {
			mRankings.put(rankingId, new RankingApi(mFactory, createSender(),
					rankingId, uuId));
		}

		return mRankings.get(rankingId);
	}

	/************************* 入出力用ストレージ ********************/
	private Storage mStorage;

	/**
	 * Thin wrapper over a private SharedPreferences file named by PREF_STORAGE_KEY.
	 */
	public static class Storage {
		public static final String PREF_STORAGE_KEY = "_mbaas_pref_storage_";

		private SharedPreferences mPreferences;

		public Storage(Context context) {
			mPreferences = context.getSharedPreferences(PREF_STORAGE_KEY,
					Context.MODE_PRIVATE);
		}

		/**
		 * 設定の書き込みインスタンスを取得.
		 * 
		 * @return
		 */
		public SharedPreferences.Editor getPreferencesEditor() {
			return mPreferences != null ? mPreferences.edit() : null;
		}

		/**
		 * 設定の読み込み.
		 * 
		 * @param key
		 * @param defaultValue
		 * @return
		 */
		public String getPreferencesString(String key, String defaultValue) {
			return mPreferences != null ? mPreferences.getString(key,
					defaultValue) : null;
		}

		/**
		 * 設定の書き込み.
		 * 
		 * @param key
		 * @param value
		 */
		public void putPreferencesString(String key, String value) {
			SharedPreferences.Editor editor = getPreferencesEditor();
			editor.putString(key, value);
			// apply writes asynchronously, so readers of this preferences object see the value at
			// once, but it reaches disk later.
			editor.apply();
		}

		/**
		 * 設定アイテムの削除.
		 * 
		 * @param key
		 */
		public void removePreferences(String key) {
			SharedPreferences.Editor editor = getPreferencesEditor();
			editor.remove(key);
			editor.apply();
		}
	}
}
