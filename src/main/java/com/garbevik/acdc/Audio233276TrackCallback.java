package com.garbevik.acdc;

final class Audio233276TrackCallback implements TrackCallback {
	final Audio233276 owner;

	final AudioItem item;

	Audio233276TrackCallback(Audio233276 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// dialog 2 is shown, so its views get the new values.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty.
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
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
