package com.garbevik.acdc;

final class Audio233269$17
	implements TrackCallback {
    Audio233269$17(Audio233269 audio, AudioItem audioitem) {
    	owner = audio;
    	item = audioitem;
    }

    @Override
    public final void onInfoResult(TrackInfo trackinfo) {
        // Closes dialog 3 first, then fills the info fields, and shows dialog 2 only after
        // refreshAdapter has run.
        owner.removeDialog(3);
        Audio233269.hideRefreshItem(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio233269.refreshAdapter(owner);
        owner.showingTrackInfo = true;
        Audio233269.updateCurrentTrackView(owner);
        owner.showDialog(2);
    }
    final Audio233269 owner;
    final AudioItem item;
}
