/*
 * Fills the activity's track-info fields from the item alone and clears pendingTask and
 * pendingTrackItem. Artist, album, year and shoutcast are left as empty strings, then dialog 3 is
 * swapped for dialog 2.
 */
package com.garbevik.acdc;

/**
 * A runnable which shows what we can
 */
final class Audio233286ShowEmptyInfoRunnable implements Runnable {
    final Audio233286 activity;
    final AudioItem item;

    Audio233286ShowEmptyInfoRunnable(Audio233286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows basic track info we know from the audio item
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Reset to 0 so the dialog does not keep a scroll offset from an earlier display.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
