package com.garbevik.acdc;

final class Audio233270ShowEmptyInfoRunnable implements Runnable {
    final Audio233270 this$0;
    final AudioItem val$item;

    Audio233270ShowEmptyInfoRunnable(Audio233270 paramAudio233270, AudioItem audioitem) {
        this.this$0 = paramAudio233270;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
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
