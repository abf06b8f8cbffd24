package com.garbevik.acdc;

/**
 * Hands a fetched TrackInfo2 for one item back to the owner and records some lookup errors.
 */
final class Audio233287TrackListener implements RemoteTrackInfoTask.PlaylistCallback {
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url on the owner; every other error code is
        // dropped.
        switch (code) {
            case -3:
            case -1:
                owner.lastErrorHtml = url;
                break;
            default:
                break;
        }
    }

    Audio233287TrackListener(Audio233287 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audio233287 owner;
    private final AudioItem item;
}
