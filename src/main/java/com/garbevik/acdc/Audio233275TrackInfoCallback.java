package com.garbevik.acdc;

/**
 * Listener for a track-info download. Loaded info goes to the activity. Only error codes -3 and -1
 * keep the url in lastBadHtml; other codes are ignored.
 */
final class Audio233275TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback
{

	final AudioItem item;
	final Audio233275 activity;

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		activity.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		default:
			return;

		case -3: 
		case -1: 
			activity.lastBadHtml = url;
			break;
		}
	}

	Audio233275TrackInfoCallback(Audio233275 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
