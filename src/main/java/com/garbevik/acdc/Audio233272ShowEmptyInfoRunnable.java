package com.garbevik.acdc;

final class Audio233272ShowEmptyInfoRunnable
implements Runnable {
    final AudioItem val$item;
    final Audio233272 this$0;

    Audio233272ShowEmptyInfoRunnable(Audio233272 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This matches the track-info callback given no details: only title and description are
        // kept, the rest blanked, then dialog 2 shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.scrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
