package com.garbevik.acdc;

/**
 * A callback which responds to getting track info for an audio item
 */
final class Audio233286TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio233286 activity;
    final AudioItem item;

    Audio233286TrackInfoCallback(Audio233286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param trackInfo The track info received for the item
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // The item captured at construction is passed along with the received info.
        activity.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Keeps the response text for the codes -3 and -1
     * @param response The string response
     * @param responseCode The response code
     */
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastTrackInfoHtml. Every other code
        // leaves it unchanged.
        switch (code) {
            case -3:
            case -1:
                activity.lastTrackInfoHtml = url;
                break;
            default:
                break;
        }
    }
}
