/*
 * Builds a TrackInfo from a bundled asset's metadata and passes it to a TrackCallback.
 * doInBackground reads the tags through a MediaMetadataRetriever limited to the asset's byte
 * range, and onPostExecute forwards the result.
 */
package com.garbevik.acdc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. execute takes the asset's AssetFileDescriptor, which the task
 * closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<TrackInfo> {
	private static final String TAG = "AssetTrackInfoTask";

	private final TrackCallback callback;

	public AssetTrackInfoTask(TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		// The first parameter must be an AssetFileDescriptor; a wrong type or an empty array
		// throws here, before the try, and is not caught below.
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length keep the read inside the asset's own bytes within the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Cannot read the tags of the asset", e);
			return null;
		} finally {
			// Release and close sit in separate try blocks, so a failure in one still runs the
			// other.
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Cannot release the retriever", e);
			}
			try {
				afd.close();
			} catch (IOException e) {
				Log.w(TAG, "Cannot close the asset", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		// The callback also receives null when the tags could not be read.
		callback.onTrackInfo(result);
	}
}
