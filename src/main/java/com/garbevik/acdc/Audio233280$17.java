package com.garbevik.acdc;

final class Audio233280$17 implements TrackCallback {
	
    final Audio233280 owner;
    final AudioItem item;
    
    Audio233280$17(Audio233280 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;        
    }

	@Override
	public final void onTrackLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the request stopped before the fields are filled. Dialog 2 opens
        // only after the views are refreshed.
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping an earlier track's
        // values.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
