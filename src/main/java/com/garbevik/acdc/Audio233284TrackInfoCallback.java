/*
 * Passes a successful lookup for the stored item to the owner's showTrackInfo. Failures may leave
 * the url in mLastBadHtml.
 */
package com.garbevik.acdc;

final class Audio233284TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback
{
	private final Audio233284 owner;
	private final AudioItem item;

	Audio233284TrackInfoCallback(Audio233284 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 keep the url; other codes are ignored.
		switch (code)
		{
			case -3:
			case -1:
				// A later matching error replaces the url stored by an earlier one.
				owner.mLastBadHtml = url;
			break;
		}
	}
}
