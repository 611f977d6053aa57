package com.talritia.audio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	@Test
	public void musicAndEffectsPlayPauseAndResumeWithTheAppStopAndRelease() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityController<MainActivity> controller = RunningApp.start(new Intent());
		File file = new File(controller.get().getCacheDir(), "njs/bgm.ogg");
		new FileOutputStream(file).close();
		String path = file.getAbsolutePath();
		// As the engine does through the instance NJSound shares with it.
		PlayerManager manager = PlayerManager.getInstance();
		PlayerManager.IAudioPlayer music = manager.create(1, PlayerManager.TYPE_MUSIC, path);
		PlayerManager.IAudioPlayer effect = manager.create(2, PlayerManager.TYPE_SE, path);
		// Bundled paths ("njs...") are opened from the app's assets.
		PlayerManager.IAudioPlayer bundledMusic = manager.create(3, PlayerManager.TYPE_MUSIC, "njs/hello.txt");
		PlayerManager.IAudioPlayer bundledEffect = manager.create(4, PlayerManager.TYPE_SE, "njs/hello.txt");
		bundledMusic.play();
		bundledEffect.play();
		RunningApp.idle();
		assertTrue(bundledMusic.isPlaying());
		assertTrue(bundledEffect.isPlaying());
		music.setLoop(true);
		music.setVolume(0.5f);
		effect.setLoop(true);
		effect.setVolume(0.25f);
		music.play();
		effect.play();
		RunningApp.idle();
		Player player = MusicPlayer.players.get(MusicPlayer.players.size() - 1);
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertEquals(0.5f, shadow.getLeftVolume(), 0);
		assertTrue(player.isLooping());
		ShadowSoundPool pool = shadowOf(manager.getPool());
		assertEquals(-1, pool.getPathPlaybacks(path).get(0).loop);
		assertTrue(effect.isPlaying());

		controller.pause();
		RunningApp.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
		controller.resume();
		RunningApp.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

		music.stop();
		assertFalse(music.isPlaying());
		music.play();
		RunningApp.idle();
		assertTrue(music.isPlaying());
		manager.release(music);
		manager.release(effect);
		assertFalse(music.isPlaying());
		assertFalse(effect.isPlaying());

		// Released while the app is paused: it stays stopped when the app resumes.
		controller.pause();
		RunningApp.idle();
		manager.release(bundledMusic);
		controller.resume();
		RunningApp.idle();
		assertFalse(bundledMusic.isPlaying());
	}
}
