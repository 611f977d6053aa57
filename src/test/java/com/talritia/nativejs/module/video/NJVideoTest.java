/*
 * Tests the video overlay module against Robolectric's media player. Each URL is primed with a
 * MediaInfo, and a create listener collects every shadow player the module makes. Each test starts
 * a RunningApp, takes the NJVideo module and its engine pointer, and drives the module's *_native
 * methods. It then checks the shadow player's state and the engine callbacks that app.calls()
 * returns. Loaded and error notices arrive through the main looper, so a load or a play is
 * followed by idling that looper before anything is checked.
 */
package com.talritia.nativejs.module.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.video.android.NJVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Robolectric's media player stands for the device's: it knows the video by its URL. */
@RunWith(RobolectricTestRunner.class)
public class NJVideoTest {
	static final String VIDEO = "http://localhost/intro.mp4";

	@Test
	public void theOverlayLoadsPlaysLaysOutAndReportsLoadedAndErrorsToTheEngine() throws Exception {
		// A 5000 ms video with no preparation delay; the IO error scheduled at 1000 ms fires only
		// once playback has run that long.
		MediaInfo info = new MediaInfo(5000, 0);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), info);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each player the module creates is added here, so players.get(0) is the first player it
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		RunningApp app = RunningApp.start();
		NJVideo video = app.module(NJVideo.class);
		int ptr = app.ptr(video);
		assertSame(video, app.njs.getModuleByName("Video"));

		video.load_native(VIDEO);
		RunningApp.idle();
		// The loaded notice carries the module's pointer and the URL as a quoted string.
		assertEquals("[NJVideo.nativeNotifyOnLoaded(" + ptr + ", \"" + VIDEO + "\")]", app.calls().toString());
		video.show_native();
		NJVideoView view = video.getView();
		// show_native puts the module's view at index 0 of the activity's container.
		assertSame(view, app.activity.getContainer().getChildAt(0));
		video.setLayout_native(10, 20, 320, 180);
		assertArrayEquals(new int[] { 10, 20, 320, 180 }, video.getLayout_native());

		ShadowMediaPlayer player = players.get(0);
		video.play_native();
		assertEquals(State.STARTED, player.getState());
		video.pause_native();
		assertEquals(State.PAUSED, player.getState());
		video.resume_native();
		assertEquals(State.STARTED, player.getState());
		// Stopping is checked as a pause plus a rewind to position 0, not as the player's STOPPED
		// state.
		video.stop_native();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(0, player.getCurrentPositionRaw());

		video.play_native();
		// Idling 1500 ms of main-looper time passes the 1000 ms error offset, so the scheduled
		// error reaches the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The error is at index 0 although the loaded notice was reported earlier, so each
		// app.calls() read holds only calls made since the previous read.
		assertTrue(app.calls().get(0).startsWith("NJVideo.nativeNotifyOnError(" + ptr + ", "));
		video.hide_native();
		assertNull(view.getParent());
	}

	@Test
	public void eachLoadReachesTheEngineLoadedOrFailed() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO + "?2"), new MediaInfo(5000, 0));
		// As a device's player does, a call in the wrong state throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		RunningApp app = RunningApp.start();
		NJVideo video = app.module(NJVideo.class);
		int ptr = app.ptr(video);

		video.load_native(VIDEO);
		RunningApp.idle();
		video.play_native();
		// Under EMULATE a player call in the wrong state throws, so loading a second URL while the
		// first plays must still end in a loaded notice for each URL.
		video.load_native(VIDEO + "?2");
		RunningApp.idle();
		assertEquals("[NJVideo.nativeNotifyOnLoaded(" + ptr + ", \"" + VIDEO + "\"), NJVideo.nativeNotifyOnLoaded(" + ptr
				+ ", \"" + VIDEO + "?2\")]", app.calls().toString());
		// A video that cannot be reached is an error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO + "?3"), new IOException("unreachable"));
		video.load_native(VIDEO + "?3");
		RunningApp.idle();
		// The unreachable URL makes the player throw while its source is set, and that failure
		// must reach the engine as an error notice.
		assertTrue(app.calls().toString().startsWith("[NJVideo.nativeNotifyOnError(" + ptr + ", "));
	}

	@Test
	public void aResetStopsThePlayingVideoAndTheActivitysEndReleasesThePlayer() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		RunningApp app = RunningApp.start();
		NJVideo video = app.module(NJVideo.class);
		video.load_native(VIDEO);
		video.play_native();
		// Resetting the engine must bring the playing player back to IDLE.
		app.njs.reset();
		RunningApp.idle();
		assertEquals(State.IDLE, players.get(0).getState());

		video.load_native(VIDEO);
		video.play_native();
		// Pausing, stopping and destroying the activity must release the player, leaving it in
		// END.
		app.controller.pause().stop().destroy();
		RunningApp.idle();
		assertEquals(State.END, players.get(0).getState());
	}
}
