/*
 * Checks that the analytics module, reached both as a module and by the name GoogleAnalytics,
 * sends nothing before init. After init it must send one hit per call, each typed and carrying the
 * tracking id plus the custom dimension and metric set earlier. Hits are read from the Android log
 * under the tag Tracker, in the order they were sent.
 */
package com.talritia.nativejs.module.google_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {
	static List<String> hits() {
		// Each log message under the tag is one hit's parameter string, and the list keeps log
		// order.
		return ShadowLog.getLogsForTag("Tracker").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void eachCallAfterInitSendsOneTypedHitCarryingTheTrackerValues() throws Exception {
		RunningApp app = RunningApp.start();
		NJGoogleAnalytics analytics = app.module(NJGoogleAnalytics.class);
		assertSame(analytics, app.njs.getModuleByName("GoogleAnalytics"));
		analytics.event("before-init");
		// The pre-init event must be dropped, not queued: there are zero hits now, and exactly ten
		// after the ten calls that follow init.
		assertEquals(0, hits().size());

		analytics.init("UA-1-1");
		analytics.setCustomDimension(1, "gold");
		analytics.setCustomMetric(2, -3);
		analytics.event("level", "clear", "stage1", 42);
		analytics.event("level", "clear", "stage1");
		analytics.event("level", "clear");
		analytics.event("level");
		analytics.exception("boom", true);
		analytics.timing("load", 1500, "main", "cold");
		analytics.social("twitter", "tweet", "http://example.com/");
		analytics.screen("title");
		analytics.transaction("T1", "shop", 1.5f, 0.25f, 0f, "JPY");
		analytics.item("T1", "coin", "sku.coin", "currency", 1.5f, 3, "JPY");

		List<String> hits = hits();
		// screen() is expected as type appview. The event calls with fewer arguments must still
		// each give one event hit.
		String[] types = { "event", "event", "event", "event", "exception", "timing", "social", "appview",
				"transaction", "item" };
		assertEquals(types.length, hits.size());
		for (int i = 0; i < types.length; i++) {
			String hit = hits.get(i);
			// Dimension 1 and metric 2 are set once, yet must appear in all ten hits, so the
			// tracker keeps them across hits.
			assertTrue(hit, hit.contains("&t=" + types[i]) && hit.contains("&tid=UA-1-1")
					&& hit.contains("&cd1=gold") && hit.contains("&cm2=-3"));
		}
		// Only the full four-argument event is checked for its label and for the value 42, sent as
		// ev.
		assertTrue(hits.get(0), hits.get(0).contains("&ev=42") && hits.get(0).contains("&el=stage1"));
		assertTrue(hits.get(4), hits.get(4).contains("&exd=boom") && hits.get(4).contains("&exf=1"));
		assertTrue(hits.get(5), hits.get(5).contains("&utt=1500") && hits.get(5).contains("&utv=main"));
		assertTrue(hits.get(7), hits.get(7).contains("&cd=title"));
		assertTrue(hits.get(9), hits.get(9).contains("&iq=3") && hits.get(9).contains("&ip=1.5"));
	}
}
