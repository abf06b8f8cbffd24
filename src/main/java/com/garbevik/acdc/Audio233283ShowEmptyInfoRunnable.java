package com.garbevik.acdc;

/**
 * Shows the track dialog without any extra track info.
 */
final class Audio233283ShowEmptyInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio233283 owner;

    /**
     * Opens the same dialog 2 as the track-info listener, but only the item's title and description are
     * filled; the info fields stay empty.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio233283ShowEmptyInfoRunnable(Audio233283 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
