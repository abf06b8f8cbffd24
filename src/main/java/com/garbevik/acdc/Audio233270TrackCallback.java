package com.garbevik.acdc;

final class Audio233270TrackCallback implements TrackCallback {
    final Audio233270 this$0;
    final AudioItem val$item;

    Audio233270TrackCallback(Audio233270 paramAudio233270, AudioItem audioitem) {
        this.this$0 = paramAudio233270;
        this.val$item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override 
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackinfo still opens the info dialog, with artist, album and year as
        // empty strings rather than null.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
