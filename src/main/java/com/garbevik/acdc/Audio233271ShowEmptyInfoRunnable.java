package com.garbevik.acdc;

final class Audio233271ShowEmptyInfoRunnable
implements Runnable {
    final AudioItem val$item;
    final Audio233271 this$0;

    Audio233271ShowEmptyInfoRunnable(Audio233271 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This matches the track-info callback given no details: only title and description are
        // kept, the rest blanked, then dialog 2 shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
