/*
 * Runs once per screen number returned by screens(). Each run loads Audio<n>_PlaylistManager by
 * name, builds it as an IntentService and calls its onHandleIntent directly with the intents that
 * the Manager helper builds. Outcomes are read from the broadcasts sent since the previous check
 * and from the STATUS entry in the manager's shared preferences. The playlist passes in and out
 * through a static setter and getter on the manager class, which Manager finds by signature.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * EXPAND with SAVE_AFTER_EXPANDING, then LOAD, and their errors, through each screen's own playlist
 * manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The extra prefix is the same for every screen's manager, while actions and broadcasts use
	 * the per-screen prefix. PlaylistTest reuses this constant.
	 */
	static final String EXTRA = "com.garbevik.acdc.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Twenty-three numbers; each becomes one run, named Audio<n> by the annotation above.
		for (int n : new int[] { 233264, 233265, 233266, 233267, 233269, 233270, 233271, 233272, 233273,
				233274, 233275, 233276, 233277, 233279, 233280, 233281, 233282, 233283, 233284, 233285,
				233286, 233287, 233288 }) {
			screens.add(new Object[] { n });
		}
		return screens;
	}

	private final int screen;

	public PlaylistManagerTest(int screen) {
		this.screen = screen;
	}

	@Test
	public void expandSaveAndLoad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Manager manager = new Manager(screen);
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
		// The shell holds only an id. Expansion must keep that id, as the PLAYLIST_ID of the first
		// broadcast and the loaded list's id both show.
		shell.id = "Audio" + screen + "/playlist_715705_547916_" + screen;
		manager.setPlaylist(shell.build());
		// expand(true) asks for a save after expanding, hence the two broadcasts in that order.
		manager.handle(manager.expand(true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.broadcasts());
		assertEquals(shell.id, manager.sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The static slot is cleared so that getPlaylist below can only return what LOAD read back
		// from the file.
		manager.setPlaylist(null);

		// The file was written moments ago, well within the 60000 ms limit, so the status is
		// FRESH.
		manager.handle(manager.load(manager.filename, 60000L));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), manager.broadcasts());
		assertEquals(PlaylistStatus.FRESH, manager.status());
		Playlist loaded = manager.getPlaylist();
		Resources res = app.getResources();
		String[] titles = res.getStringArray(res.getIdentifier("Audio" + screen + "_track_titles", "array", app.getPackageName()));
		assertEquals(shell.id, loaded.id);
		assertEquals(titles.length, loaded.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], loaded.getItem(i).title);
		}
		// On every screen the last track is the live stream, and its url is the stream_url string.
		assertTrue(loaded.getItem(titles.length - 1).type.isLiveStream());
		assertEquals(app.getString(R.string.stream_url), loaded.urlAt(titles.length - 1));
	}

	@Test
	public void aFileThatIsNoPlaylistIsALoadError() throws Exception {
		Manager manager = new Manager(screen);
		// Mode 0 is Context.MODE_PRIVATE; this overwrites the manager's file with text that is not
		// a playlist.
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(manager.filename, 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		manager.handle(manager.load(manager.filename, 60000L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), manager.broadcasts());
		assertEquals("ERROR_LOADING", manager.sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
		Manager manager = new Manager(screen);
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		shell.id = "Audio" + screen + "/playlist";
		manager.setPlaylist(shell.build());
		// CANCEL arrives through onStartCommand before the worker handles EXPAND. The expand then
		// reports a single ERROR and no PLAYLIST_EXPANDED.
		manager.service.onStartCommand(new Intent(manager.prefix + "action.CANCEL"), 0, 1);
		manager.handle(manager.expand(false));
		assertEquals(Arrays.asList("ERROR"), manager.broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status());
	}

	/**
	 * One manager as Android starts it, with the screen's action and extra strings.
	 */
	static final class Manager {
		final int screen;
		final String prefix;
		final String filename;
		final IntentService service;
		final List<Intent> sent = new ArrayList<Intent>();
		private final Class<?> type;
		/**
		 * Number of application broadcasts already consumed. It is set at construction so that
		 * broadcasts from earlier work are never reported.
		 */
		private int seen;

		Manager(int screen) throws ClassNotFoundException {
			this.screen = screen;
			prefix = "com.garbevik.acdc.Audio" + screen + ".PlaylistManager.";
			filename = "Audio" + screen + "_playlist.json";
			type = Class.forName("com.garbevik.acdc.Audio" + screen + "_PlaylistManager");
			// create() runs onCreate only; nothing dispatches intents to a worker thread, so
			// handle is what runs them.
			service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
			seen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		}

		Intent expand(boolean save) {
			Context c = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", filename)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
			for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
				// Derives the array name from the extra name. "FILES" gives
				// "Audio233264_track_files", and "TRACK_TYPES" becomes "track_types" and then
				// "types", giving "Audio233264_track_types". getIdentifier returns 0 for a name it
				// cannot find.
				String name = "Audio" + screen + "_track_" + array.toLowerCase().replace("track_", "");
				intent.putExtra(EXTRA + array + "_RES_ID", c.getResources().getIdentifier(name, "array", c.getPackageName()));
			}
			return intent;
		}

		Intent load(String file, long maxAge) {
			return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}

		/** Runs the intent on this thread, as the worker thread would. */
		void handle(Intent intent) throws Exception {
			// The method is looked up on the concrete class, so that class must declare
			// onHandleIntent itself. Exceptions thrown by the handler reach the test wrapped in
			// InvocationTargetException.
			type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		}

		/** The short names of the broadcasts sent since the last call. */
		List<String> broadcasts() {
			List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			List<String> names = new ArrayList<String>();
			sent.clear();
			// sent is refilled with only the new intents, so sent.get(0) is the first broadcast of
			// the latest batch. The per-screen prefix is stripped, so
			// "…Audio233264.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
			for (Intent intent : all.subList(seen, all.size())) {
				sent.add(intent);
				names.add(intent.getAction().replace(prefix + "broadcast.", ""));
			}
			seen = all.size();
			return names;
		}

		PlaylistStatus status() {
			// Enum.valueOf throws NullPointerException when no STATUS has been stored yet.
			return PlaylistStatus.valueOf(RuntimeEnvironment.getApplication()
					.getSharedPreferences("com.garbevik.acdc.Audio" + screen + ".PlaylistManager", 0).getString("STATUS", null));
		}

		/** The manager's static playlist slot, whatever its accessors are called. */
		Playlist getPlaylist() throws Exception {
			// Returns the first static, parameterless method returning Playlist.
			// getDeclaredMethods has no fixed order, so the class should declare only one such
			// method.
			for (Method m : type.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && Playlist.class == m.getReturnType() && 0 == m.getParameterCount()) {
					return (Playlist) m.invoke(null);
				}
			}
			throw new AssertionError("no playlist getter");
		}

		void setPlaylist(Playlist playlist) throws Exception {
			for (Method m : type.getDeclaredMethods()) {
				// Uses the first static method whose only parameter is a Playlist.
				if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(new Class<?>[] { Playlist.class }, m.getParameterTypes())) {
					m.invoke(null, playlist);
					return;
				}
			}
			throw new AssertionError("no playlist setter");
		}
	}
}
