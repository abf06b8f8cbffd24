package com.garbevik.acdc;

final class Audio233276TrackCallback implements TrackCallback {
	final Audio233276 this$0;

	final AudioItem val$item;

	Audio233276TrackCallback(Audio233276 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// dialog 2 is shown, so its views get the new values.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo leaves artist, album and year empty.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
