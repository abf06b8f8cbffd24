package com.garbevik.acdc;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an item that is not a bundled asset. execute takes its url: an http or https
 * address, or a file path.
 */
public class LocalTrackInfoTask extends TrackInfoTask<TrackInfo> {
	private static final String TAG = "LocalTrackInfoTask";

	private final TrackCallback callback;

	public LocalTrackInfoTask(TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		String url = (String) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Cannot read the tags of " + url, e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Cannot release the retriever", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
