/*
 * TrackCallback bound to one Audio233270 and one AudioItem. When track details arrive, it closes
 * dialog 3 and clears trackInfoTask and pendingItem. It then fills the owner's track fields from
 * the item and the result and opens dialog 2.
 */
package com.garbevik.acdc;

final class Audio233270TrackCallback implements TrackCallback {
    final Audio233270 owner;
    final AudioItem item;

    Audio233270TrackCallback(Audio233270 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override 
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the info dialog, with artist, album and year as
        // empty strings rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call, the description always comes from the item, and the
        // scroll offset is reset to 0 for the new track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        // Opened only after showingTrackInfo and every track field are set, and pendingItem is
        // cleared.
        this.owner.showDialog(2);
    }
}
