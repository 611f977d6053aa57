/*
 * Wraps a file path, volume and loop flag as a music client that borrows a shared Player only
 * while it has something to play. Static lists hold every Player created and the clients currently
 * holding one, oldest first. ensure hands out a Player: it creates one per request while
 * limitOfPlayers is -1, and otherwise reuses a free one or takes the oldest client's. reject
 * detaches a client from its Player. onOutOfLimit destroys a failing Player, caps limitOfPlayers
 * at the remaining count and replays the client.
 */
package com.talritia.audio.android;

import android.media.MediaPlayer;

import java.util.ArrayList;

public class MusicPlayer implements PlayerManager.IAudioPlayer,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener {

	static ArrayList<Player> players = new ArrayList<Player>();
	/**
	 * -1 means no cap, so ensure creates a new Player for each request until onOutOfLimit sets
	 * this to the pool size.
	 */
	static int limitOfPlayers = -1;
	/**
	 * Clients holding a Player, in the order they got it; index 0 is the one ensure takes from
	 * when no Player is free.
	 */
	static ArrayList<MusicPlayer> ensuredClients = new ArrayList<MusicPlayer>();

	private Player player;

	private int playbackPtr;
	private String filePath;
	private float volume = 1.0f;
	private boolean loop = false;

	public String getFilePath() {
		return this.filePath;
	}

	public MusicPlayer(int playbackPtr, String filePath) {
		this.playbackPtr = playbackPtr;
		this.filePath = filePath;
	}

	@Override
	public boolean isPlaying() {
		if (!hasPlayer())
			return false;
		return player.isPlaying();
	}

	/**
	 * Gets a Player on first use and assigns this client to it, which resets it and loads filePath
	 * with the current volume and loop. Later calls return the same Player until it is rejected.
	 */
	private Player ensurePlayer() {
		if (this.player != null)
			return this.player;

		this.player = ensure(this);
		this.player.assign(this);
		return this.player;
	}

	private boolean hasPlayer() {
		return this.player != null;
	}

	@Override
	public float getVolume() {
		return this.volume;
	}

	@Override
	public void setVolume(float value) {
		// Stored even without a Player, so assign can apply it once one is obtained.
		this.volume = value;
		if (this.hasPlayer()) {
			this.player.setVolume(this.volume, this.volume);
		}
	}

	@Override
	public boolean getLoop() {
		return this.loop;
	}

	@Override
	public void setLoop(boolean value) {
		this.loop = value;
		if (this.hasPlayer()) {
			this.player.setLooping(value);
		}
	}

	public void onReject(Player player)
	{
	}

	@Override
	public void play() {
		ensurePlayer();
		this.player.play();
	}

	@Override
	public void pause() {
		if (this.hasPlayer())
			this.player.pause();
	}

	@Override
	public void resume() {
		ensurePlayer();
		this.player.resume();
	}

	@Override
	public void stop() {
		if (this.hasPlayer()) {
			this.player.stop();
			// Hands the Player back to the pool after stopping, so the next play or resume must
			// load and prepare the file again.
			this.reject(this);
		}
	}

	@Override
	public void destroy() {
		this.stop();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * The caller must assign the returned Player. A Player taken from another client is cleared
	 * from that client first.
	 */
	static Player ensure(MusicPlayer client) {
		ensuredClients.add(client);

		if (MusicPlayer.limitOfPlayers == -1) {
			Player p = new Player();
			players.add(p);
			return p;
		}

		int len = MusicPlayer.players.size();
		// A Player is free when it has no wrapper, as reject leaves it.
		for (int i = 0; i < len; ++i) {
			if (MusicPlayer.players.get(i).isFree())
				return (MusicPlayer.players.get(i));
		}

		// no free player left: take the one held by the oldest client
		MusicPlayer victim = ensuredClients.get(0);
		Player result = victim.player;
		reject(victim);
		return result;
	}

	static void reject(MusicPlayer client) {
		Player player = client.player;
		// Cleared before onReject, so the client no longer drives the Player, which stays in players
		// as a free one.
		client.player = null;
		client.onReject(player);
		player.wrapper = null;
		ensuredClients.remove(client);
	}

	static void onOutOfLimit(MusicPlayer client, Player player) {
		reject(client);
		players.remove(player);
		player.destroy();
		// Caps the pool at the Players still alive; for example, with 4 Players, removing this one
		// sets the limit to 3.
		limitOfPlayers = players.size();
		// Retries now that this client holds no Player; since the limit is no longer -1, ensure
		// reuses a free Player or takes the oldest client's.
		client.play();
	}
}
