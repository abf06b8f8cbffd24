package com.garbevik.acdc;

final class Audio233276ShowEmptyInfoRunnable implements Runnable {
	final Audio233276 this$0;

	final AudioItem val$item;

	Audio233276ShowEmptyInfoRunnable(Audio233276 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	@Override
	public final void run() {
		// Same display as Audio233276TrackCallback without fetched data: only title and description are
		// filled. Here the pending item is cleared before the fields are set.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
