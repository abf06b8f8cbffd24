/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be loaded; no
 * track fields change.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233276UnableToastRunnable implements Runnable {
	/**
	 * Supplies both the dialog to remove and the toast's context.
	 */
	final Audio233276 owner;

	Audio233276UnableToastRunnable(Audio233276 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		// Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
