/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233284UnableToastRunnable implements Runnable
{
	private final Audio233284 owner;
	
	Audio233284UnableToastRunnable(Audio233284 audio)
	{
		owner = audio;
	}
	
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
