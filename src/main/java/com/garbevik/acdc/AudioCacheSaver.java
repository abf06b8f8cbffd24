package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private files, and answers
 * SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.garbevik.acdc.extra.AUDIO_CACHE");
		boolean saved = false;
		if (null != filename && filename.length() > 0 && null != cache) {
			// AtomicFile keeps the earlier file until the new one is complete.
			AtomicFile file = new AtomicFile(getFileStreamPath(filename));
			FileOutputStream out = null;
			try {
				out = file.startWrite();
				DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
				cache.write(data);
				data.flush();
				file.finishWrite(out);
				saved = true;
			} catch (IOException e) {
				if (null != out) {
					file.failWrite(out);
				}
			}
		}
		Intent broadcast = new Intent(saved ? "com.garbevik.acdc.AudioCacheSaver.broadcast.SAVED"
				: "com.garbevik.acdc.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
