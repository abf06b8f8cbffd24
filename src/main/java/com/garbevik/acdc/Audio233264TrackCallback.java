/*
 * TrackCallback bound to one Audio233264 and one AudioItem. When track details arrive, it closes
 * dialog 3, clears the owner's pending task and item, and copies the item's title and description
 * into the owner. It also copies the result's artist, album and year, then opens dialog 2.
 */
package com.garbevik.acdc;

final class Audio233264TrackCallback implements com.garbevik.acdc.TrackCallback {
	final com.garbevik.acdc.Audio233264 owner;
	final com.garbevik.acdc.AudioItem item;

	Audio233264TrackCallback(
			com.garbevik.acdc.Audio233264 owner,
			com.garbevik.acdc.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.garbevik.acdc.TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year as empty strings instead
		// of null.
		if (null!=info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		// Opened last, so showingTrackInfo and every track field are already set.
		owner.showDialog(2);
	}
}
