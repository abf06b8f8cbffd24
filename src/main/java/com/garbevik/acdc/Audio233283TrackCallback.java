/*
 * Copies a track lookup result for one item into the owner's track-info fields and swaps dialog 3
 * for dialog 2. Both trackInfoTask and gettingTrackItem are cleared, so the owner no longer holds
 * this request once the dialog opens.
 */
package com.garbevik.acdc;

/**
 * Shows the track dialog using the received track info.
 */
final class Audio233283TrackCallback implements TrackCallback {
    final AudioItem item;
    final Audio233283 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 so the dialog does not keep a scroll offset from an earlier display.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackItem = null;
        owner.showDialog(2);
    }

    Audio233283TrackCallback(Audio233283 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
