package com.garbevik.acdc;

final class Audio233267$17
	implements TrackCallback {
    Audio233267$17(Audio233267 audio, AudioItem audioitem) {
    	owner = audio;
    	item = audioitem;
    }

    @Override
    public final void onInfoResult(TrackInfo trackinfo) {
        // Closes dialog 3 first, then fills the info fields, and shows dialog 2 only after
        // setupList has run.
        owner.removeDialog(3);
        Audio233267.hideRefreshAction(owner);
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
        Audio233267.setupList(owner);
        owner.showingTrackInfo = true;
        Audio233267.updatePlayPauseVisibility(owner);
        owner.showDialog(2);
    }
    final Audio233267 owner;
    final AudioItem item;
}
