/*
 * Plays one sound effect through the shared SoundEffectPool, looking up or registering the file's
 * sound ID when constructed. Each play starts a new stream, and streamId (-1 when there is none)
 * is what the playing, volume, loop, pause, resume and stop operations act on.
 */
package com.talritia.audio.android;

public class SoundEffectPlayer implements PlayerManager.IAudioPlayer {

	private int soundId = -1;
	private int streamId = -1;
	private String filePath = null;
	private float volume = 1.0f;
	private boolean loop = false;
	private int playbackPtr;
	private PlayerManager.SoundEffectPool pool;

	public SoundEffectPlayer(int playbackPtr, String filePath, PlayerManager.SoundEffectPool pool)
	{
		this.playbackPtr = playbackPtr;
		this.filePath = filePath;
		this.pool = pool;
		this.soundId = pool.getSoundIdByFilePath(filePath);

		if (this.soundId == -1)
		{
			this.soundId = pool.register(filePath);
		}
	}

	@Override
	public boolean isPlaying() {
		// True from play until stop, even while paused or after a non-looping sound has ended,
		// because only stop clears streamId.
		return (this.streamId != -1);
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	@Override
	public float getVolume()
	{
		return this.volume;
	}

	@Override
	public void setVolume(float value)
	{
		this.volume = value;
		if (this.streamId != -1)
		{
			this.pool.setVolume(this.streamId, this.volume, this.volume);
		}
	}

	@Override
	public boolean getLoop()
	{
		return this.loop;
	}

	@Override
	public void setLoop(boolean value)
	{
		if (this.loop != value)
		{
			this.loop = value;
			if (this.streamId != -1)
			{
				// A SoundPool loop count of -1 repeats forever, and 0 plays once.
				int loopCount = (this.loop) ? -1 : 0;
				this.pool.setLoop(this.streamId, loopCount);
			}
		}
	}

	@Override
	public void play() {

		if (this.streamId != -1) {
			// Stops the previous stream first, so one player never leaves two streams running.
			this.stop();
		}

		this.streamId = this.pool.play(this.soundId, 1.0f, 1.0f, 0, (this.loop) ? -1 : 0, 1.0f);

		// play is given a volume of 1.0 and the stored volume is applied right after.
		this.pool.setVolume(this.streamId, this.volume, this.volume);
	}

	@Override
	public void pause() {

		if (this.streamId != -1)
		{
			this.pool.pause(this.streamId);
		}
	}

	@Override
	public void resume() {

		if (this.streamId != -1)
		{
			this.pool.resume(this.streamId);
		}
	}

	@Override
	public void stop() {

		if (this.streamId != -1)
		{
			this.pool.stop(this.streamId);
			this.streamId = -1;
		}
	}

	@Override
	public void destroy() {

		this.stop();
		this.streamId = -1;

		// Drops only this player's reference; the shared pool is not released and other players
		// keep using it.
		this.pool = null;
	}
}
