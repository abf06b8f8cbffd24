/*
 * On a track-info result, removes dialog 3, fills the owner's info fields from the result together
 * with the track's own title and description, clears the pending task and item, and shows dialog
 * 2.
 */
package com.garbevik.acdc;

final class Audio233266TrackCallback implements TrackCallback {
	private final Audio233266 owner;
	private final AudioItem track;
	
	Audio233266TrackCallback(final Audio233266 parent,
	                         final AudioItem trackToDisplay) {
		owner = parent;
		track = trackToDisplay;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = track.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
