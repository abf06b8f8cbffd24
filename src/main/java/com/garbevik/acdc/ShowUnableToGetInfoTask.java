/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class ShowUnableToGetInfoTask implements Runnable
{
	final Audio233273 activity;

	ShowUnableToGetInfoTask(final Audio233273 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				   Toast.LENGTH_LONG).show();
	}
}
