/*
 * PlaylistCallback for one AudioItem. A loaded TrackInfo2 is passed with that item to the owner's
 * showTrackInfo; an error only records the failing url.
 */
package com.garbevik.acdc;

final class Audio233265TrackInfoCallback implements com.garbevik.acdc.RemoteTrackInfoTask.PlaylistCallback {
	final com.garbevik.acdc.Audio233265 owner;
	final com.garbevik.acdc.AudioItem item;

	Audio233265TrackInfoCallback(
			com.garbevik.acdc.Audio233265 owner,
			com.garbevik.acdc.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.garbevik.acdc.TrackInfo2 trackInfo2) {
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(java.lang.String url, int code) {
		// Only response codes -1 and -3 keep the url in lastBadHtml; other errors are
		// dropped.
		switch (code) {
		case -3:
		case -1:
			// A later matching error overwrites the url kept from an earlier one, and no dialog or
			// message follows.
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
