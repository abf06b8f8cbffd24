package com.garbevik.acdc;

import com.garbevik.acdc.RemoteTrackInfoTask.PlaylistCallback;

/**
 * Forwards a track info result for the given track to the owner.
 */
final class Audio233266TrackInfoCallback implements PlaylistCallback {
	private final Audio233266 owner;
	private final AudioItem track;
	
	Audio233266TrackInfoCallback(final Audio233266 parent,
	                             final AudioItem trackToDisplay) {
		owner = parent;
		track = trackToDisplay;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(track, trackInfo);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// Keep the url so that it is not fetched again.
			owner.lastBadHtml = url;
			break;
		}
	}
}
