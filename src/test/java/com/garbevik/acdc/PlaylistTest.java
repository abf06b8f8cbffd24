/*
 * Covers two areas: the error branches of Audio233264's playlist manager, driven through
 * PlaylistManagerTest.Manager, and the rules of Playlist itself. Those rules are checked on the
 * list built from the Audio233264 arrays and cover navigation, shuffle, identity and AudioItem
 * parcelling.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers' error paths, and the Playlist rules the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadReportsStaleMissingAndBadRequests() throws Exception {
		PlaylistManagerTest.Manager manager = new PlaylistManagerTest.Manager(233264);
		// Expanding an empty shell with save writes the file. The broadcasts from that expansion
		// are discarded before the loads below.
		manager.setPlaylist(new Playlist.PlaylistBuilder(app).build());
		manager.handle(manager.expand(true));
		manager.broadcasts();
		// The 5 ms sleep makes the saved file older than the 1 ms limit of the next load, which
		// must therefore report STALE.
		Thread.sleep(5);

		manager.handle(manager.load(manager.filename, 1L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.broadcasts());
		assertEquals("STALE", manager.sent.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));

		// A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
		manager.handle(manager.load("missing.json", 0L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, manager.status());

		// A null filename is not a not-found case: it gives an ERROR broadcast and the status
		// ERROR_LOADING.
		manager.handle(manager.load(null, 0L));
		assertEquals(Arrays.asList("ERROR"), manager.broadcasts());
		assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());

		// A CANCEL reaches the manager on the main thread while its worker loads.
		Intent cancel = new Intent(manager.prefix + "action.CANCEL");
		manager.service.onStartCommand(cancel, 0, 1);
		// Even with the file present, the pending cancel decides the outcome: an ERROR broadcast
		// and the status CANCELLED_LOADING.
		manager.handle(manager.load(manager.filename, 0L));
		assertEquals(Arrays.asList("ERROR"), manager.broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
	}

	private Playlist tracks() {
		return new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio233264_track_files,
				R.array.Audio233264_track_titles, R.array.Audio233264_track_descriptions,
				R.array.Audio233264_track_types).build();
	}

	@Test
	public void navigationWrapsOnlyWhenRepeatingAll() {
		Playlist playlist = tracks();
		// The first manual advance succeeds and lands on index 0. With repeat off, previous from 0
		// fails.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous goes from 0 to 3, the last index, and advance goes
		// from 3 back to 0.
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK, a completed track stays at index 0, but a manual advance from the last
		// index fails instead of wrapping.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		// An index past the end gives null rather than throwing.
		assertNull(playlist.getItem(4));
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = tracks();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// Four completed advances visit four distinct indices and end back at 2, the track that
		// was current when shuffling began. getItem(2) is still "Tone C", so shuffling changes the
		// play order, not the items' indices.
		for (int i = 0; i < playlist.size(); i++) {
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(4, played.size());
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Tone C", playlist.getItem(2).title);
	}

	@Test
	public void listsMatchByIdAndItemsSurviveAParcel() {
		Playlist one = tracks();
		Playlist other = tracks();
		assertTrue(Playlist.isExpandable(app, R.array.Audio233264_track_types, R.array.Audio233264_track_files));
		one.id = "Audio233264/playlist_715705_547916_233264";
		// other's id was never set, so the ids differ. Once they match, isSamePlaylist holds, yet
		// isEqualTo still rejects two lists built from the same arrays.
		assertFalse(one.isSamePlaylist(other));
		other.id = one.id;
		assertTrue(one.isSamePlaylist(other));
		assertFalse(one.isEqualTo(other));

		// Round-trips the stream item through a Parcel. The data position must be rewound to 0
		// before reading. indexOf still finds the copy read back at 3.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(other.getItem(3), 0);
		parcel.setDataPosition(0);
		AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals(3, one.indexOf(item));
		assertTrue(item.type.isLiveStream() && item.showsUrl() && !item.isAsset());
		assertFalse(AudioItem.areSame(AudioItem.empty(), item));
	}
}
