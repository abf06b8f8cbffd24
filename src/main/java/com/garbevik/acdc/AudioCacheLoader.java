package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file written by AudioCacheSaver and answers LOADED with the map, or ERROR
 * when the file cannot be read, with the same FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
		AudioCacheMap cache = null;
		if (null != filename && filename.length() > 0) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(
						new AtomicFile(getFileStreamPath(filename)).openRead()));
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				// Nothing saved yet: the cache starts empty, and AudioCacheService still learns the
				// name to save it under.
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				cache = null;
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException e) {
						// already read
					}
				}
			}
		}
		Intent broadcast = new Intent(null != cache ? "com.garbevik.acdc.AudioCacheLoader.broadcast.LOADED"
				: "com.garbevik.acdc.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
		if (null != cache) {
			broadcast.putExtra("com.garbevik.acdc.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
