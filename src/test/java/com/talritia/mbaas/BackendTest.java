/*
 * Exercises the mbaas client against a local BackendServer started with the key and secret from
 * the app's string resources. Each API call hands its result to an Answer listener, whose await
 * polls while idling the main looper so that callbacks posted there run. Date, ranking, user and
 * push flows are checked through JSON bodies, statuses and server state. Failure paths are checked
 * through the errorCode given to onError. A server is started before each test and stopped after
 * it.
 */
package com.talritia.mbaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talritia.herlock.template.R;
import com.talritia.mbaas.api.ApiErrorCode;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequest;
import com.talritia.mbaas.api.ApiRequestFactory;
import com.talritia.mbaas.api.ApiSender;
import com.talritia.mbaas.api.ApiType;
import com.talritia.mbaas.api.exception.ApiCallException;
import com.talritia.mbaas.api.push.PushApi;
import com.talritia.mbaas.api.ranking.RankingApi;
import com.talritia.mbaas.api.user.UserApi;
import com.talritia.mbaas.push.GCMBroadcastReceiver;
import com.talritia.mbaas.push.GCMIntentService;
import com.talritia.sample.MainActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * The backend client against the stand-in server (stubs/backend), as the sample app joins it:
 * the app's MainActivity initializes HerlockBackend, then its APIs are called.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private Application app;
	/**
	 * Reassigned in refusedConnectionIsRetriedThenReported after a restart, so stopServer always
	 * stops the current server.
	 */
	private BackendServer server;

	/** Waits up to 20 s for the condition, running what the backend posts to the main looper. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is fixed once on entry, and the condition is tested before any sleep, so a
		// condition that is already true returns at once.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			// Fails only while the condition is still false past the 20 s deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Without idling, results the backend posts to the main looper would never be
			// delivered, and the loop would time out.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Records the outcome of one API call: status stays -1 and body null until onSuccess, and
	 * errorCode stays null until onError. The 401 and 404 checks below read status after await, so
	 * those answers arrive through onSuccess, while a 503 goes to onError.
	 */
	static class Answer extends ApiListener {
		int status = -1;
		JSONObject body;
		/**
		 * Boxed so that null can mean no error yet, distinct from every code, 0 included.
		 */
		Integer errorCode;

		@Override
		public void onSuccess(ApiRequest request, int statusCode, Header[] headers, JSONObject response) {
			status = statusCode;
			body = response;
		}

		@Override
		public void onError(ApiRequest request, int errorCode, String message) {
			this.errorCode = errorCode;
		}

		Answer await() throws InterruptedException {
			// Returns once either callback has delivered; a success with a null response would not
			// end the wait and would time out.
			BackendTest.await(() -> body != null || errorCode != null);
			return this;
		}
	}

	@Before
	public void startServerAndApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// signatureWithAnotherSecretOrKeyIsRefused shows that requests signed with any other pair
		// get 401 from this server.
		server = BackendServer.start(app.getString(R.string.herlock_baas_api_key), app.getString(R.string.herlock_baas_secret_key));
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private HerlockBackend backend() {
		return HerlockBackend.getInstance();
	}

	/**
	 * Builds requests outside HerlockBackend, for tests that send them through their own ApiSender
	 * with a chosen key pair or retry count.
	 */
	private ApiRequestFactory factory() {
		ApiRequestFactory factory = new ApiRequestFactory();
		factory.setHost("api.backend.example");
		return factory;
	}

	@Test
	public void serverDateAndPing() throws Exception {
		Answer date = new Answer();
		backend().serverDate(date);
		// The date must parse as an ISO-8601 instant and lie within 60 s of the local clock on
		// either side, since abs() drops the sign.
		Instant serverDate = Instant.parse(date.await().body.getJSONObject("result").getString("date"));
		assertTrue(Duration.between(serverDate, Instant.now()).abs().getSeconds() < 60);

		Answer ping = new Answer();
		backend().pingTest(ping);
		assertEquals("pong", ping.await().body.getString("result"));
	}

	@Test
	public void rankingsAddThenReadAllAndOne() throws Exception {
		RankingApi ranking = backend().getRanking("weekly");
		Answer added = new Answer();
		ranking.addRanking("alice", 1500, added);
		// 201 marks a created entry; its memberId is kept to compare with what getRankingOne
		// returns.
		assertEquals(201, added.await().status);
		String memberId = added.body.getJSONObject("result").getString("memberId");

		Answer all = new Answer();
		ranking.getRankingAll(all);
		JSONArray entries = all.await().body.getJSONArray("result");
		assertEquals(1, entries.length());
		assertEquals("alice", entries.getJSONObject(0).getString("name"));

		Answer one = new Answer();
		ranking.getRankingOne(one);
		JSONObject entry = one.await().body.getJSONObject("result");
		assertEquals(memberId, entry.getString("memberId"));
		assertEquals(1500, entry.getInt("score"));
		// Rank 1, with 1500, because alice's is the only entry read back above.
		assertEquals(1, entry.getInt("rank"));
	}

	@Test
	public void usersCreateGetUpdateDelete() throws Exception {
		UserApi users = backend().getUser();
		Map<String, String> params = new HashMap<>();
		params.put("name", "alice");
		Answer created = new Answer();
		users.createUser(params, created);
		assertEquals(201, created.await().status);
		// UserApi keeps the id of the user it created; updateUser, getUser and deleteUser called
		// without an id act on it.
		String userId = users.getUserId();
		assertEquals(created.body.getJSONObject("result").getString("userId"), userId);

		params.put("name", "bob");
		Answer updated = new Answer();
		users.updateUser(params, updated);
		assertEquals(200, updated.await().status);
		Answer got = new Answer();
		users.getUser(got);
		assertEquals("bob", got.await().body.getJSONObject("result").getString("name"));

		Answer deleted = new Answer();
		users.deleteUser(deleted);
		assertEquals(200, deleted.await().status);
		// Deleting clears the stored id to "", so the 404 check must pass the id saved before the
		// delete.
		assertEquals("", users.getUserId());
		Answer gone = new Answer();
		users.getUser(userId, gone);
		assertEquals(404, gone.await().status);
	}

	@Test
	public void pushInstallationRegistersUpdatesNotifiesOpensAndDeletes() throws Exception {
		// A package named as Play services, then a second MainActivity setup, lets push
		// registration run; the wait below ends once an installation id is stored.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> !HerlockBackend.getBackendStorage().getPreferencesString(PushApi.KEY_INSTALLATION_ID, "").isEmpty());
		String installationId = HerlockBackend.getBackendStorage().getPreferencesString(PushApi.KEY_INSTALLATION_ID, "");
		// The token GoogleCloudMessaging gives for the app's sender id must equal the deviceToken
		// the server holds for the stored installation.
		String token = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.herlock_baas_sender_id));
		assertEquals(token, server.installations().get(installationId).getString("deviceToken"));
		// A new token for the stored installation reaches the server.
		backend().getPush().registerPush("token-2");
		// optString instead of getString, so the repeated check returns "" rather than throwing
		// while the field is absent.
		await(() -> "token-2".equals(server.installations().get(installationId).optString("deviceToken")));

		Locale locale = Locale.getDefault();
		// updatePush sends the default locale's language, so French makes the server's lang "fr";
		// the finally restores the locale even if the wait times out.
		Locale.setDefault(Locale.FRENCH);
		try {
			backend().getPush().updatePush();
			await(() -> "fr".equals(server.installations().get(installationId).optString("lang")));
		} finally {
			Locale.setDefault(locale);
		}

		// A push message reaches the service through the receiver and becomes a notification.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("x-hmb-push-id", "push-1").putExtra("title", "News").putExtra("message", "Hello"));
		// The receiver's work shows up as a started-service intent, which the test runs through
		// GCMIntentService itself.
		Intent message = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, message).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Hello", shadowOf(notification).getContentText());
		// getLatestWakeLock must return a lock or this line throws; that lock is no longer held
		// once the message has been handled.
		assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
		// A second push opens with its own push id, the first still with its own.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("x-hmb-push-id", "push-2").putExtra("message", "Again"));
		// Start id 2, distinct from the first command's 1.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		await(() -> shadowOf(notifications).size() == 2);
		for (Notification each : shadowOf(notifications).getAllNotifications()) {
			// Identity picks out the first notification; every other one must carry push-2, so
			// each pending intent keeps its own push id instead of the latest one.
			assertEquals(each == notification ? "push-1" : "push-2",
					shadowOf(each.contentIntent).getSavedIntent().getStringExtra(PushApi.KEY_PUSH_ID));
		}

		// Opening it starts the app's launcher activity with the push id; here the sample app
		// is started with that intent, as its own launcher would be.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("push-1", open.getStringExtra(PushApi.KEY_PUSH_ID));
		// setClass aims the copied intent, extras included, at MainActivity; the server must then
		// count exactly one open for push-1.
		Robolectric.buildActivity(MainActivity.class, new Intent(open).setClass(app, MainActivity.class)).setup();
		await(() -> server.opens("push-1") == 1);

		backend().getPush().deletePush();
		// The stored installation was the only one, so the server's table empties.
		await(() -> server.installations().isEmpty());
		// Registering again after the delete makes a new installation.
		await(() -> HerlockBackend.getBackendStorage().getPreferencesString(PushApi.KEY_INSTALLATION_ID, "").isEmpty());
		// Registering with token-3 after the stored id was cleared gives the server an
		// installation again.
		backend().getPush().registerPush("token-3");
		await(() -> !server.installations().isEmpty());
	}

	@Test
	public void serverErrorAndNonJsonBodyReachOnError() throws Exception {
		// answerNext shapes only the next /v1/ping reply. The 503 reaches onError with 503 as its
		// code, and a 200 with an HTML body fails JSON parsing, so it reaches onError as
		// INVALID_JSON_RESPONSE.
		server.answerNext("/v1/ping", 503, "{\"error\":\"down\"}");
		Answer down = new Answer();
		backend().pingTest(down);
		assertEquals(Integer.valueOf(503), down.await().errorCode);

		server.answerNext("/v1/ping", 200, "<html>maintenance</html>");
		Answer html = new Answer();
		backend().pingTest(html);
		assertEquals(Integer.valueOf(ApiErrorCode.INVALID_JSON_RESPONSE), html.await().errorCode);
	}

	@Test
	public void signatureWithAnotherSecretOrKeyIsRefused() throws Exception {
		String key = app.getString(R.string.herlock_baas_api_key);
		String secret = app.getString(R.string.herlock_baas_secret_key);
		Answer otherSecret = new Answer();
		// A PING signed with the wrong secret and a USER_ADD signed with the wrong key each come
		// back as 401 through onSuccess.
		new ApiSender(key, "another secret").send(factory().create(ApiType.PING, null, otherSecret));
		assertEquals(401, otherSecret.await().status);

		Answer otherKey = new Answer();
		new ApiSender("another key", secret).send(factory().create(ApiType.USER_ADD, new JSONObject(), otherKey));
		assertEquals(401, otherKey.await().status);
	}

	@Test
	public void pathParametersAreRequiredAndEncoded() throws Exception {
		try {
			// A RANKING_ONE request with only rankingId makes create throw ApiCallException before
			// anything is sent.
			factory().create(ApiType.RANKING_ONE, new JSONObject().put("rankingId", "weekly"));
			// Reached only if create returned normally.
			throw new AssertionError("no ApiCallException");
		} catch (ApiCallException expected) {
		}

		// A ranking id containing a space goes into the path; the add and the read-back both
		// reaching the same ranking show the id survives encoding.
		RankingApi ranking = backend().getRanking("summer cup");
		Answer added = new Answer();
		ranking.addRanking("alice", 10, added);
		assertEquals(201, added.await().status);
		Answer all = new Answer();
		ranking.getRankingAll(all);
		assertEquals(1, all.await().body.getJSONArray("result").length());
	}

	@Test
	public void refusedConnectionIsRetriedThenReported() throws Exception {
		String key = app.getString(R.string.herlock_baas_api_key);
		String secret = app.getString(R.string.herlock_baas_secret_key);
		// With the server stopped, connections are refused. setMaxRetry(2) keeps the first send
		// retrying, and a server started 500 ms later lets a retry get 200.
		server.stop();
		ApiSender sender = new ApiSender(key, secret);
		sender.setMaxRetry(2);

		Answer retried = new Answer();
		sender.send(factory().create(ApiType.PING, null, retried));
		Thread.sleep(500);
		// Started with the same keys; reassigning the field makes @After stop this server.
		server = BackendServer.start(key, secret);
		assertEquals(200, retried.await().status);

		server.stop();
		Answer refused = new Answer();
		sender.send(factory().create(ApiType.PING, null, refused));
		// With no server to come back, the retries run out and onError gets IO_ERROR.
		assertEquals(Integer.valueOf(ApiErrorCode.IO_ERROR), refused.await().errorCode);
	}
}
