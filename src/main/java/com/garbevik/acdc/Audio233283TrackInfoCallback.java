package com.garbevik.acdc;

/**
 * Receives the results of a track lookup for an audio item.
 */
final class Audio233283TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    /**
     * Item this lookup was started for; it is handed back with the result.
     */
    final AudioItem item;
    final Audio233283 owner;

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only message codes -3 and -1 keep the url; other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }

    Audio233283TrackInfoCallback(Audio233283 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
