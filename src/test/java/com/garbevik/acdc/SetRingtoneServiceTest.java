/*
 * Tests drive SetRingtoneService by calling onHandleIntent with an intent that carries an
 * AudioItem, the playlist folder and a ringtone type. They then read the action of the last
 * broadcast the app sent, which tells success from error. A fake MediaStore provider, registered
 * under MediaStore.AUTHORITY, records inserted rows in a list and serves files from the cache
 * folder. That lets each test check the row's columns, the system default URI and the copied
 * file's length. setUp registers that provider, grants the permissions and builds the playlist
 * from resource arrays before each test.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService with the intent a screen's context menu sends. The host's part: a small
 * MediaStore that keeps rows and files, and the WRITE_SETTINGS grant.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Stands in for the device's MediaStore: rows in a list, files in a temp folder. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Row ids are list positions plus one, and the test reads this list directly to check the
		 * columns the service wrote.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the list size after the add, so the first insert gets id 1 and the third
			// gets id 3; update and getType subtract 1 to reach the same entry, for example id 3
			// maps to rows.get(2).
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) {
			// putAll merges the new values into the stored row, so columns written at insert time
			// stay unless overwritten; an id with no row makes rows.get throw.
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}
		@Override public String getType(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
			// Any failure to open the id's file, such as reading one never written, gives null
			// instead of an exception.
			return openOrNull(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Each id maps to its own cache file named "media" plus the id, and the test reads the
		 * copy back through this same mapping.
		 */
		File file(Uri uri) { return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)); }
		private static ParcelFileDescriptor openOrNull(File f, int mode) {
			try { return ParcelFileDescriptor.open(f, mode); } catch (Exception e) { return null; }
		}
		/**
		 * Lookups return no cursor and deletes remove nothing.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
	}

	private Application app;
	private MediaProvider media;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registering under MediaStore.AUTHORITY routes content resolver calls on MediaStore URIs
		// to this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
		playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio233264_track_files,
				R.array.Audio233264_track_titles, R.array.Audio233264_track_descriptions,
				R.array.Audio233264_track_types).build();
	}

	private String run(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the service's work on the test thread, so the
		// broadcast is already sent when the call returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts from earlier runs in the same test stay in the list, so only the last one
		// belongs to this run.
		Intent result = sent.get(sent.size() - 1);
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		return result.getAction();
	}

	@Test
	public void setsEachSoundTypeToACopyOfTheTrack() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		// Item i is set as sound type i; each run inserts one row, so the new default URI has id i
		// + 1 and its row sits at index i.
		for (int i = 0; i < types.length; i++) {
			assertEquals("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET", run(playlist.getItem(i), types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertEquals(i + 1, ContentUris.parseId(uri));
			ContentValues row = media.rows.get(i);
			assertEquals(playlist.getItem(i).title, row.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(row.getAsBoolean(flags[i]));
			// An IS_PENDING of 0 shows the row was released after its file was written.
			assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
			assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
			// The copy must match the asset byte for byte in length.
			try (AssetFileDescriptor asset = app.getAssets().openFd("audio/" + playlist.getItem(i).url)) {
				assertEquals(asset.getLength(), media.file(uri).length());
			}
		}
	}

	@Test
	public void failuresBroadcastError() {
		String error = "com.garbevik.acdc.SetRingtoneService.ERROR";
		// An index one past the last track must fail.
		assertEquals(error, run(playlist.getItem(playlist.size()), RingtoneManager.TYPE_RINGTONE));
		AudioItem missing = new AudioItem("Missing", "", "missing.wav", AudioItem.TrackType.ASSET);
		assertEquals(error, run(missing, RingtoneManager.TYPE_ALARM));
		// 3 is not among the three types used above, so the service must reject it even for a
		// valid track.
		assertEquals(error, run(playlist.getItem(0), 3));
		// None of the failed runs may leave a default sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
