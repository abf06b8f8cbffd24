/*
 * Exercises AudioService under Robolectric the way a bound screen uses it. setUp creates the
 * service with the START intent and takes the instance from its binder. It then gives the service
 * the Audio233264 playlist with autoplay off. Each test sends action intents through send, which
 * calls onStartCommand and drains the main looper so posted work and broadcasts complete. The
 * tests read the outcome through last, which scans the recorded broadcasts newest first. The media
 * info provider makes every source last 1000 ms, so idling the looper past that lets a track
 * complete.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService as the screens drive it: bound with the START intent, handed a screen's playlist
 * (bundled tones and a stream), then commanded with play/pause/stop/next/previous intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: every data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.garbevik.acdc.audio.action.START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// The instance comes from the binder's serviceReference, the same path a screen that binds
		// to the service follows.
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
		playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio233264_track_files,
				R.array.Audio233264_track_titles, R.array.Audio233264_track_descriptions,
				R.array.Audio233264_track_types).build();
		service.setPlaylist(playlist);
		// Start position 0 and autoplay off, so the tests decide for themselves when playback
		// begins, through play intents.
		service.startPosition = 0;
		service.setAutoPlay(false);
	}

	/**
	 * The index is optional: a null index sends no TRACK_INDEX extra, which is how pause, stop,
	 * next and previous are sent. Idling the main looper afterwards runs whatever the service
	 * posted, so its broadcasts are recorded before any assertion reads them.
	 */
	private void send(String action, Integer index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index != null) {
			intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The extra of the last broadcast with this action, or null. */
	private String last(String action, String extra) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks backwards so the most recent broadcast of the action wins. Every matching
		// broadcast must carry CATEGORY_DEFAULT. String.valueOf turns an int extra such as 400
		// into "400" and an absent extra into "null". A null return means no broadcast of that
		// action was sent at all.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals("com.garbevik.acdc.broadcast." + action)) {
				assertTrue(sent.get(i).hasCategory(Intent.CATEGORY_DEFAULT));
				return String.valueOf(sent.get(i).getExtras().get("com.garbevik.acdc.extra." + extra));
			}
		}
		return null;
	}

	@Test
	public void playPauseResumeStop() {
		send(service.getPlayAction(), 1);
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));
		assertEquals("Tone B", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Tone B", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());

		send(service.getPauseAction(), null);
		assertEquals("Paused", last("STATE_CHANGED", "STATE"));
		// Broadcasts are counted before resuming: a resume must add exactly one, the Playing
		// state, so a Preparing state or a repeated title would push the count past sent + 1.
		int sent = shadowOf(app).getBroadcastIntents().size();
		send(service.getPlayAction(), 1);
		// The paused track resumes: no Preparing, no new title.
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));

		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("400", last("POSITION_CHANGED", "SEEK_POSITION"));

		send(service.getStopAction(), null);
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		assertEquals("0", last("POSITION_CHANGED", "SEEK_POSITION"));
		// Stop also resets the playlist's own player state and leaves the service with no track
		// loaded.
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		assertFalse(service.hasTrack());
	}

	@Test
	public void nextAndPreviousWrapOrStopByRepeatMode() {
		// With repeat off, next moves from 0 to 1. The first previous returns to 0, and a second
		// previous at the start stops playback instead of wrapping.
		int lastIndex = playlist.size() - 1;
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), null);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Tone B", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		send(service.getPreviousAction(), null);
		send(service.getPreviousAction(), null);
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPreviousAction(), null);
		// With ALL_TRACKS, previous from 0 wraps to the last index, the stream track, and next
		// from there wraps back to 0.
		assertEquals(lastIndex, playlist.getCurrentIndex());
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));
		assertTrue(service.isStreaming());
		send(service.getNextAction(), null);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Tone A", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
	}

	@Test
	public void completionFollowsRepeatMode() {
		int lastIndex = playlist.size() - 1;
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), lastIndex);
		// Idling 1100 ms passes the 1000 ms track length once, so the last track completes and
		// ALL_TRACKS carries playback to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK the next completion replays index 0 instead of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, completing the last track ends in Stopped.
		send(service.getPlayAction(), lastIndex);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
	}

	@Test
	public void missingAssetBroadcastsErrorNotPlaying() {
		// A one-track list with its own id and name and an ASSET track whose file does not exist
		// in the assets.
		Playlist broken = new Playlist.PlaylistBuilder("broken", "Broken").addTracks(new String[] {"missing.wav"},
				new String[] {"Missing"}, new String[] {""}, new String[] {"ASSET"}).build();
		service.setPlaylist(broken);
		send(service.getPlayAction(), 0);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// ERROR must be the very last broadcast, after the Stopped state change.
		assertEquals("com.garbevik.acdc.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
		assertEquals("Unable to play Missing", last("ERROR", "ERROR_MESSAGE"));
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		assertFalse(service.isPlaying());
	}
}
