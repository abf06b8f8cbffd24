package com.garbevik.acdc;

final class Audio233270TrackCallback implements TrackCallback {
    final Audio233270 owner;
    final AudioItem item;

    Audio233270TrackCallback(Audio233270 owner, AudioItem audioitem) {
        this.owner = owner;
        this.item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override 
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackinfo still opens the info dialog, with artist, album and year as
        // empty strings rather than null.
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
