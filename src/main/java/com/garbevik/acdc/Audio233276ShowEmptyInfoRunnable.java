package com.garbevik.acdc;

final class Audio233276ShowEmptyInfoRunnable implements Runnable {
	final Audio233276 owner;

	final AudioItem item;

	Audio233276ShowEmptyInfoRunnable(Audio233276 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same display as Audio233276TrackCallback without fetched data: only title and description are
		// filled. Here the pending item is cleared before the fields are set.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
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
