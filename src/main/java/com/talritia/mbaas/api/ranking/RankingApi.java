/*
 * Builds JSON parameters for ranking requests and hands each one to the factory and sender
 * inherited from ApiBase, which create and send the call. The constructor fixes a ranking id and a
 * member id for the life of the instance. Every request carries the ranking id, and the
 * single-entry lookup and the score registration also carry a member id. When no member id is
 * given, one is generated once and kept in backend storage so that later instances reuse it.
 */
package com.talritia.mbaas.api.ranking;

import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.api.ApiBase;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequestFactory;
import com.talritia.mbaas.api.ApiSender;
import com.talritia.mbaas.api.ApiType;
import com.talritia.mbaas.api.exception.ApiCallException;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingApi extends ApiBase {

    private static final String KEY_RANKING_ID = "rankingId";
    private static final String KEY_RANKING_MEMBER_ID = "memberId";
    private static final String KEY_RANKING_SCORE = "score";
    private static final String KEY_RANKING_NAME = "name";

	private String rankingId;
	private String uuId;
	
	public RankingApi(ApiRequestFactory factory, ApiSender sender, String rankingId, String memberId){
		super(factory, sender);
		if(memberId == null){
			HerlockBackend.Storage storage = HerlockBackend.getBackendStorage();
			String uuId = UUID.randomUUID().toString();
			// The fresh UUID is the default, so a result equal to it means nothing was stored yet.
			// On first use that UUID is saved; on later runs the stored id comes back, differs
			// from the new UUID, and no write happens.
			this.uuId = storage.getPreferencesString(KEY_RANKING_MEMBER_ID, uuId);
			if(this.uuId.equals(uuId)){
				storage.putPreferencesString(KEY_RANKING_MEMBER_ID, this.uuId);
			}
		} else {
			this.uuId = memberId;
		}
		this.rankingId = rankingId;
	}
	
	/**
	 * ランキング一覧取得リクエスト送信
	 *
	 * 設定されているランキングIDのランキング一覧を取得
	 *
	 * @param listener
	 * @throws org.json.JSONException
	 */
	public void getRankingAll(ApiListener listener) throws ApiCallException, JSONException {
		JSONObject param = new JSONObject();
		param.put(KEY_RANKING_ID, this.rankingId);
		mSender.send(mFactory.create(ApiType.RANKING_ALL, param, listener));
	}
	
	/**
	 * ランキング単体取得リクエスト送信
	 * @param listener
	 * @throws org.json.JSONException
	 */
	public void getRankingOne(ApiListener listener)throws ApiCallException, JSONException {
		// Looks up this instance's own member id, whether it was passed to the constructor or read
		// from storage.
		getRankingOne(uuId, listener);
	}

	/**
	 * ランキング単体取得リクエスト送信<br/>
	 * 指定したIDのユーザランキングを取得する
	 * @param userid　ユーザID
	 * @param listener
	 * @throws ApiCallException
	 * @throws JSONException
	 */
	public void getRankingOne(String userid, ApiListener listener)throws ApiCallException, JSONException {
		JSONObject param = new JSONObject();
		param.put(KEY_RANKING_ID, this.rankingId);
		param.put(KEY_RANKING_MEMBER_ID, userid);
		mSender.send(mFactory.create(ApiType.RANKING_ONE, param, listener));
	}
	
	/**
	 * ランキング登録リクエスト送信
	 *
	 * @param displayName
	 * @param score
	 * @param listener
	 * @throws org.json.JSONException
	 */
	public void addRanking(String displayName, int score, ApiListener listener) throws ApiCallException, JSONException{
		JSONObject param = new JSONObject();
		// The score is sent as a string, so 1200 goes out as "1200".
		param.put(KEY_RANKING_SCORE, String.valueOf(score));
		param.put(KEY_RANKING_NAME, displayName);
		param.put(KEY_RANKING_ID, this.rankingId);
		param.put(KEY_RANKING_MEMBER_ID, this.uuId);
		mSender.send(mFactory.create(ApiType.RANKING_ADD, param, listener));
	}

}
