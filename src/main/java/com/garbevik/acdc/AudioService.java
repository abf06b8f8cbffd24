package com.garbevik.acdc;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. Screens bind to it, hand it their playlist with setPlaylist and command it
 * with the intents whose actions getPlayAction() ... getPreviousAction() return. It plays the
 * playlist's items with one MediaPlayer and reports every change as a broadcast: STATE_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR. It runs in the app's
 * process, so clients take it straight from its ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.garbevik.acdc.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.garbevik.acdc.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.garbevik.acdc.audio.action.STOP";
	private static final String ACTION_NEXT = "com.garbevik.acdc.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.garbevik.acdc.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.garbevik.acdc.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.garbevik.acdc.extra.PLAYER_TYPE";

	/**
	 * Offset in ms at which the next prepared track starts. It is used once and then set back to 0.
	 */
	public int startPosition;

	// Getters read these fields, so they may be called from any thread.
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	private volatile boolean streaming;
	private volatile int duration = -1;
	private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoPlay;
	private int playerType;
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		// The START action and the play intent both bind here; the action does not matter.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			moveAndPlay(true, false);
		} else if (ACTION_PREVIOUS.equals(action)) {
			moveAndPlay(false, false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist (the same instance the screen keeps) without touching playback, unless
	 * auto-play is on: then a stopped service starts the list's current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && (playlist != null) && (state == PlaybackState.Stopped)) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * True while a track plays or is being prepared.
	 */
	public boolean isPlaying() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Preparing);
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track is read over the network.
	 */
	public boolean isStreaming() {
		return streaming && hasTrack();
	}

	/**
	 * Position in ms, or -1 while no track is prepared.
	 */
	public int getPosition() {
		MediaPlayer mp = player;
		return ((mp != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
				? mp.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in ms, or -1 when it is unknown.
	 */
	public int getDuration() {
		return duration;
	}

	public void seekTo(int positionMs) {
		if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
			player.seekTo(positionMs);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/**
	 * The mode governs what follows a track; it is also set on the current playlist.
	 */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = (mode != null) ? mode : Playlist.RepeatMode.OFF;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return ((list != null) && (list.shuffleMode != null)) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the item at index, or at the list's current index (else 0) when index is not valid.
	 * A track paused on the same item resumes.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if ((list == null) || (list.size() == 0)) {
			return;
		}
		if (!list.isValidIndex(index)) {
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		list.setCurrentIndex(index);
		AudioItem item = list.getItem(index);
		if ((state == PlaybackState.Paused) && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			prepare(list, item);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Also ends the started service: it goes once no screen is bound to it.
	 */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendPosition(0);
		stopSelf();
	}

	/**
	 * Opens the item in a new MediaPlayer and prepares it asynchronously: a bundled asset relative
	 * to the playlist folder, anything else (a file path or an http URL) by its url.
	 */
	private void prepare(Playlist list, AudioItem item) {
		releasePlayer();
		currentItem = item;
		nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
		streaming = !item.isAsset() && (item.url.startsWith("http://") || item.url.startsWith("https://"));
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.garbevik.acdc.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = list.folder;
				String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		duration = mp.getDuration();
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		moveAndPlay(true, true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendPosition(mp.getCurrentPosition());
	}

	/**
	 * Stops, then reports the error, so the message is not cleared by the Stopped broadcast.
	 */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent("com.garbevik.acdc.broadcast.ERROR")
				.putExtra("com.garbevik.acdc.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText)));
	}

	/**
	 * Moves the playlist cursor by its shuffle and repeat modes and prepares the track there. When
	 * the list cannot move on (its end without ALL_TRACKS), playback stops.
	 */
	private void moveAndPlay(boolean forward, boolean completed) {
		Playlist list = playlist;
		if (list == null) {
			return;
		}
		boolean moved = forward
				? list.advance(completed ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL)
				: list.previous();
		if (moved) {
			prepare(list, list.getCurrentItem());
		} else {
			stop();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		broadcast(new Intent("com.garbevik.acdc.broadcast.STATE_CHANGED")
				.putExtra("com.garbevik.acdc.extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendPosition(int positionMs) {
		broadcast(new Intent("com.garbevik.acdc.broadcast.POSITION_CHANGED")
				.putExtra("com.garbevik.acdc.extra.SEEK_POSITION", positionMs));
	}

	/**
	 * Every broadcast goes to the app's own receivers, in the default category they filter on.
	 */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		duration = -1;
	}
}
