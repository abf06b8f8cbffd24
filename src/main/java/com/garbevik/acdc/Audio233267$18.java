package com.garbevik.acdc;

final class Audio233267$18
	implements Runnable {
    Audio233267$18(Audio233267 audio, AudioItem audioitem) {
    	owner = audio;
    	item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio233267.hideRefreshAction(owner);
        Audio233267.updatePlayPauseVisibility(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio233267.setupList(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final Audio233267 owner;
    final AudioItem item;
}
