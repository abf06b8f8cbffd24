package com.garbevik.acdc;

final class ShowTrackInfoListener implements RemoteTrackInfoTask.PlaylistCallback
{
	final Audio233273 activity;
	final AudioItem item;

	ShowTrackInfoListener(final Audio233273 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		// Only statuses -3 and -1 record the url in lastBadHtml; other codes are ignored.
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
}
