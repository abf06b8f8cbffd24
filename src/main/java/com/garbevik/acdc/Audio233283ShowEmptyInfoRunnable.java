package com.garbevik.acdc;

/**
 * Shows the track dialog without any extra track info.
 */
final class Audio233283ShowEmptyInfoRunnable implements Runnable {
    final AudioItem val$a;
    final Audio233283 this$0;

    /**
     * Opens the same dialog 2 as the track-info listener, but only the item's title and description are
     * filled; the info fields stay empty.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio233283ShowEmptyInfoRunnable(Audio233283 audio233283, AudioItem audioitem) {
        this$0 = audio233283;
        val$a = audioitem;
    }
}
