/*
 * Receives a track lookup result for one item and copies it into the owner's track-info fields
 * before opening dialog 2. Title and description always come from the stored item. Artist, album
 * and year come from trackInfo, or become empty strings when it is null.
 */
package com.garbevik.acdc;

final class Audio233280TrackCallback implements TrackCallback {
	
    final Audio233280 owner;
    final AudioItem item;
    
    Audio233280TrackCallback(Audio233280 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;        
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the request cleared before the fields are filled. Dialog 2 opens
        // only after the pending item is cleared.
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with these three fields left blank.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
