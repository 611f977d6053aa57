package com.talritia.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.talritia.mbaas.BackendTest;
import com.talritia.mbaas.HerlockLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;

/**
 * Starts the backend's sample app against the stand-in server: on create it initializes the
 * backend and logs the server date; its menu item closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
	@Test
	public void onCreateLogsTheServerDateAndTheMenuClosesTheScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The key and secret come from the app's own string resources so that the server's
		// signature check accepts the app's requests; any other pair would get 401 and no date.
		BackendServer server = BackendServer.start(app.getString(R.string.herlock_baas_api_key),
				app.getString(R.string.herlock_baas_secret_key));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			BackendTest.await(() -> ShadowLog.getLogsForTag(HerlockLog.TAG).stream()
					.anyMatch(log -> log.msg.startsWith("{\"result\":{\"date\":")));

			assertTrue(shadowOf(activity).clickMenuItem(R.id.close));
			assertTrue(activity.isFinishing());
		} finally {
			// Stopping in finally frees loopback port 443 even after a failed assertion.
			server.stop();
		}
	}
}
