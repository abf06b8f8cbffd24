package com.garbevik.acdc;

/**
 * Receives the result of an {@link AssetTrackInfoTask} or {@link LocalTrackInfoTask} on the main
 * thread. The result is null when the file could not be read.
 */
public interface TrackCallback {
	void onTrackInfo(TrackInfo info);
}
