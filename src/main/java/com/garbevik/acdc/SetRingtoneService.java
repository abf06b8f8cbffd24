package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm sound. The item's audio
 * is copied to the shared Ringtones, Notifications or Alarms folder, registered with MediaStore and
 * made the default sound of that type through RingtoneManager. The result goes out as a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.garbevik.acdc.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.garbevik.acdc.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (intent != null) ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		int type = (intent != null) ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
		Intent result;
		try {
			if (item == null) {
				throw new IOException("No audio item");
			}
			Uri uri = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// RingtoneManager only logs a URI it refuses, so the setting is read back.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				throw new IOException("The default sound was not changed to " + uri);
			}
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			// A RuntimeException is mostly the SecurityException of a missing WRITE_SETTINGS grant.
			result = new Intent(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/**
	 * Copies the item's audio to the public folder of the sound type and returns its MediaStore URI.
	 * From API 29 the copy is written through MediaStore; before that it is written to the folder
	 * and then registered, replacing an earlier row for the same file.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flagColumn;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
			flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else {
			throw new IOException("Unknown ringtone type " + type);
		}
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		if (name.indexOf('?') >= 0) {
			name = name.substring(0, name.indexOf('?'));
		}
		String extension = (name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : name;
		String fileName = title.replaceAll("[^\\w .()-]", "_") + ((extension.length() > 0) ? "." + extension : "");
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(flagColumn, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		InputStream in = openAudio(item, folder);
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + fileName);
				}
				copy(in, resolver.openOutputStream(uri));
				ContentValues published = new ContentValues();
				published.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, published, null, null);
			} else {
				File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
				directoryFile.mkdirs();
				String path = new File(directoryFile, fileName).getAbsolutePath();
				copy(in, new FileOutputStream(path));
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
				uri = resolver.insert(contentUri, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + path);
				}
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Opens a bundled asset relative to the playlist folder (as the screens do), a remote file over
	 * HTTP, or else a local file path.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		String url = item.url;
		if (item.isAsset()) {
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + url : url);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			return new URL(url).openStream();
		}
		return new FileInputStream(url);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("No output stream");
		}
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
