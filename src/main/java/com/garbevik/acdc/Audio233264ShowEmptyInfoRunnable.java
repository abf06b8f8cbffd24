/*
 * Runnable that opens track-info dialog 2 for an AudioItem with no fetched details: it closes
 * dialog 3, drops the owner's pending task and item, and fills only the title and description from
 * the item.
 */
package com.garbevik.acdc;

final class Audio233264ShowEmptyInfoRunnable implements java.lang.Runnable {
	final com.garbevik.acdc.Audio233264 owner;
	final com.garbevik.acdc.AudioItem item;

	Audio233264ShowEmptyInfoRunnable(
			com.garbevik.acdc.Audio233264 owner,
			com.garbevik.acdc.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, not null, and the scroll
		// offset goes back to 0 for the new track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
