/*
 * Extends MediaPlayer to serve one MusicPlayer client at a time. Play and seek requests that
 * arrive before asynchronous preparation finishes are recorded and applied in onPrepared. assign
 * resets the player, copies the client's volume and loop, opens the client's file and starts
 * prepareAsync. On an error whose extra code is -17, it hands itself to MusicPlayer.onOutOfLimit.
 */
package com.talritia.audio.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.talritia.net.http.loader.HttpLoaderManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * MusicPlayerが使うMediaPlayer
 * プリペア完了前のプレイ要求に対して適切に対処する
 */
class Player extends MediaPlayer
	implements MediaPlayer.OnPreparedListener,
				MediaPlayer.OnErrorListener {

	/**
	 * Client currently using this Player; null marks it as free for MusicPlayer.ensure.
	 */
	MusicPlayer wrapper = null;

	// プレイヤーインスタンスがプリペア済かどうか
	boolean prepared = false;

	// play要求が飛んできているかどうか
	boolean startRequested = false;

	// seek時にプリペア完了前に要求が来た場合の処理用
	int seekRequestedValue = -1;

	public Player()
	{
		this.setOnPreparedListener(this);
		this.setOnErrorListener(this);
	}

	boolean isFree() {
		return this.wrapper == null;
	}

	public void release() {
		this.wrapper = null;
		this.stop();
		super.release();
	}

	public void assign(MusicPlayer wrapper) {

		if (this.wrapper != null)
		{
			this.wrapper = null;
		}

		this.wrapper = wrapper;
		this.setOnBufferingUpdateListener(this.wrapper);
		this.setOnCompletionListener(this.wrapper);
		this.setOnInfoListener(this.wrapper);
		this.setOnSeekCompleteListener(this.wrapper);

		try {
			// Reset first so a Player reused from another client can take a new data source;
			// prepared stays false until onPrepared fires.
			this.reset();
			this.prepared = false;
			this.setVolume(this.wrapper.getVolume(), this.wrapper.getVolume());
			this.setLooping(this.wrapper.getLoop());

			String filePath = this.wrapper.getFilePath();

			// Paths starting with this prefix are opened through the loader's AssetManager; any
			// other path is read as a plain file.
			if (filePath.indexOf("njs") == 0) {
				AssetManager assets = HttpLoaderManager.getInstance().getAssets();
				AssetFileDescriptor assetFD = assets.openFd(filePath);
				this.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
			} else {
				File file = new File(filePath);
				FileInputStream fis = new FileInputStream(file);
				this.setDataSource(fis.getFD());
			}
			this.prepareAsync();
		} catch (Exception e) {
			// Failures are only logged, and the Player stays assigned with prepared false.
			Log.e("AudioPLayer", e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;

		// The seek runs before start so playback begins at the requested position.
		if (this.seekRequestedValue >= 0)
		{
			this.seekTo(this.seekRequestedValue);
			this.seekRequestedValue = -1;
		}
		if (this.startRequested)
		{
			this.start();
			this.startRequested = false;
		}
	}

	void requestStart() {
		if (this.prepared) {
			this.start();
		} else {
			this.startRequested = true;
		}
	}

	void requestSeek(int value) {
		if (this.prepared) {
			this.seekTo(value);
		} else {
			this.seekRequestedValue = value;
		}
	}

	public void play() {
		if (!this.isPlaying()) {
			// Rewinds to the beginning before starting; both steps wait for onPrepared if the
			// player is not prepared yet.
			this.requestSeek(0);
			this.requestStart();
		}
	}

	public void pause() {
		this.startRequested = false;
		if (this.isPlaying())
			try {
				super.pause();
			} catch (Exception e) {
				Log.e("MusicPlayer", e.getMessage());
			}
	}

	public void resume() {
		this.requestStart();
	}

	public void stop()
	{
		// Clearing the flag cancels a start still waiting for onPrepared.
		this.startRequested = false;
		if (this.isPlaying())
			try {
				super.pause();
				// Pausing and seeking to 0 keeps the player prepared, so play can start again
				// without a new prepare.
				this.requestSeek(0);
			} catch (Exception e) {
				Log.e("MusicPlayer", e.getMessage());
			}
	}

	public void destroy()
	{
		this.startRequested = false;
		this.seekRequestedValue = -1;
		this.reset();
		this.release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MusicPlayer", "onError");
		// Only this extra code removes the Player. For any error, returning false lets MediaPlayer
		// go on to call the completion listener.
		if (extra == -17) {
			MusicPlayer.onOutOfLimit(this.wrapper, this);
		}
		return false;
	}
}
