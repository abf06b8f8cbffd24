/*
 * TrackCallback for one AudioItem of an Audio233272. On a result, it closes dialog 3 and drops
 * pendingTask. It then fills trackTitle and the other track fields, clears pendingItem and opens
 * dialog 2.
 */
package com.garbevik.acdc;

final class Audio233272TrackCallback
implements TrackCallback {
    final AudioItem item;
    final Audio233272 owner;

    Audio233272TrackCallback(Audio233272 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings instead
        // of null.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Shoutcast is cleared on every call, and scrollY is reset to 0 for the new track.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }

}
