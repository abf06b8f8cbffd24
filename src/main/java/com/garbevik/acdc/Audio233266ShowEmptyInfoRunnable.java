/*
 * Runnable that removes the owner's dialog 3, clears the pending track-info task and item, fills
 * the info fields with the track's title and description and blanks for the rest, then shows
 * dialog 2.
 */
package com.garbevik.acdc;

final class Audio233266ShowEmptyInfoRunnable implements Runnable {
	private final Audio233266 owner;
	private final AudioItem track;
	
	Audio233266ShowEmptyInfoRunnable(final Audio233266 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	/**
	 * Every field is set before showDialog(2) is called.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
