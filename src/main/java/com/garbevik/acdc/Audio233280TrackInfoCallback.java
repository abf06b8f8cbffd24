/*
 * Forwards a successful lookup to the owner's showTrackInfo with the item kept at construction,
 * and records the url of some failures in lastBadHtml.
 */
package com.garbevik.acdc;

final class Audio233280TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
	
    final Audio233280 owner;
    final AudioItem item;
    
    Audio233280TrackInfoCallback(Audio233280 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;        
    }

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
		owner.showTrackInfo(item, trackInfo2);
    }

	@Override
	public final void onError(String url, int code)
    {        
        // Only codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
        switch(code)
        {
        case -3: 
        case -1: 
            // A later -3 or -1 error overwrites the url stored by an earlier one.
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
