/*
 * Runnable that closes dialog 3 of an Audio233274 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233274UnableToastRunnable
	implements Runnable
{

	final Audio233274 activity;

	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio233274UnableToastRunnable(Audio233274 activity)
	{
		this.activity = activity;
	}
}
