package com.garbevik.acdc;

final class Audio233272TrackCallback
implements TrackCallback {
    final AudioItem val$item;
    final Audio233272 this$0;

    Audio233272TrackCallback(Audio233272 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so earlier
        // values never show.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.scrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }

}
