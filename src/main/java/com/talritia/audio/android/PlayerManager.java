/*
 * Keeps one process-wide manager that creates music and sound-effect players, tracks them, and
 * pauses or resumes them together. initialize builds it once with a UI handler and a shared
 * SoundEffectPool of 256 streams, then shares the instance with native code; getInstance returns
 * null before that. create chooses the player kind by type, and release destroys a tracked player.
 * pause records which players were playing so that resume restarts only those. SoundEffectPool
 * caches one sound ID per file path, so effect players share loaded samples.
 */
package com.talritia.audio.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import com.talritia.net.http.loader.HttpLoaderManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerManager {

	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_SE = 2;

	static private PlayerManager singleton;

	synchronized public static PlayerManager initialize(Context context)
	{
		// new Handler() binds to the calling thread's Looper, so this overload needs a thread that
		// has one.
		return initialize(context, new Handler());
	}

	synchronized public static PlayerManager initialize(Context context, Handler uiHandler)
	{
		// Later calls ignore their arguments and return the first instance.
		if (PlayerManager.singleton == null)
		{
			PlayerManager.singleton = new PlayerManager(context, uiHandler);
		}
		return PlayerManager.singleton;
	}

	public static PlayerManager getInstance()
	{
		return PlayerManager.singleton;
	}

	private ArrayList<IAudioPlayer> list = new ArrayList<IAudioPlayer>();
	/**
	 * Players that pause() stopped; resume() restarts them and empties the list.
	 */
	ArrayList<IAudioPlayer> pausedList = new ArrayList<IAudioPlayer>();
	private Handler uiHandler;

	Handler getUIHandler() {
		return this.uiHandler;
	}

	private SoundEffectPool sePool;

	public SoundEffectPool getPool() {
		return this.sePool;
	}

	protected PlayerManager(Context context, Handler uiHandler)
	{
		this.uiHandler = uiHandler;
		this.sePool = new SoundEffectPool(256, AudioManager.STREAM_MUSIC, 0);
		this.native_shareInstance();
	}

	public IAudioPlayer create(int playbackPtr, int type, String filePath)
	{
		PlayerManager.IAudioPlayer player = null;

		switch (type)
		{
		case PlayerManager.TYPE_MUSIC: {
				player = new MusicPlayer(playbackPtr, filePath);
			} break;

		case PlayerManager.TYPE_SE: {
				player = new SoundEffectPlayer(playbackPtr, filePath, this.sePool);
			} break;
		}

		// With a type other than the two constants, null is added to the list and returned.
		this.list.add(player);
		return player;
	}

	public void release(IAudioPlayer p)
	{
		int len = list.size();
		for (int i=0; i<len; ++i)
		{
			// Matched by identity; a player not in the list is neither destroyed nor removed.
			if (list.get(i) == p)
			{
				p.destroy();
				list.remove(i);
				pausedList.remove(p);
				break;
			}
		}
	}

	public void pause()
	{
		int len = list.size();
		for (int i=0; i<len; ++i)
		{
			IAudioPlayer p = list.get(i);
			// Only players playing at this moment are recorded, so resume leaves alone any that
			// were already paused.
			if (p.isPlaying()) {
				pausedList.add(p);
				p.pause();
			}
		}
	}

	public void resume()
	{
		int len = pausedList.size();
		for (int i=0; i<len; ++i)
		{
			IAudioPlayer p = pausedList.get(i);
			p.resume();
		}
		pausedList.clear();
	}

	public static interface IAudioPlayer
	{
		public boolean isPlaying();
		public float getVolume();
		public void setVolume(float value);
		public boolean getLoop();
		public void setLoop(boolean value);
		public void play();
		public void pause();
		public void resume();
		public void stop();
		public void destroy();
	}

	// ネイティブ共有
	private native void native_shareInstance();

	class SoundEffectPool extends SoundPool
	{
		private HashMap<String, Integer> filePath_soundId;

		public SoundEffectPool (int maxStreams, int streamType, int srcQuality)
		{
			super(maxStreams, streamType, srcQuality);

			this.filePath_soundId = new HashMap<String, Integer>();
		}

		public int getSoundIdByFilePath (String filePath) {

			// -1 means the path has not been registered.
			return (this.filePath_soundId.containsKey(filePath)) ? this.filePath_soundId.get(filePath) : -1;
		}

		public int register (String filePath) {

			int soundId;

			if (this.filePath_soundId.containsKey(filePath)) {

				soundId = this.filePath_soundId.get(filePath);

			} else {

				// Stays -1 if loading throws, and that -1 is still cached, so later register calls
				// for the path return -1 without retrying.
				soundId = -1;
				try
				{
					// Same prefix rule as Player.assign: such paths load through the loader's
					// AssetManager, and others load by file path.
					if (filePath.indexOf("njs") == 0) {
						AssetManager assets = HttpLoaderManager.getInstance().getAssets();
						AssetFileDescriptor se = assets.openFd(filePath);
						soundId = this.load(se.getFileDescriptor(), se.getStartOffset(), se.getLength(), 0);
					} else {
						soundId = this.load(filePath, 0);
					}
				}
				catch (Exception e) {
					Log.e("AudioPLayer", e.getMessage());
				}
				this.filePath_soundId.put(filePath, soundId);
			}

			return soundId;
		}

		public void unregister (String filePath)
		{
			if (this.filePath_soundId.containsKey(filePath)) {
				// Unloads the sample from SoundPool for every player sharing this path, then
				// forgets the ID.
				this.unload(this.filePath_soundId.get(filePath));
				this.filePath_soundId.remove(filePath);
			}
		}
	}
}
