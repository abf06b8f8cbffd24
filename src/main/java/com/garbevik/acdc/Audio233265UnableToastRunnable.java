/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233265UnableToastRunnable implements java.lang.Runnable {
	final com.garbevik.acdc.Audio233265 owner;

	Audio233265UnableToastRunnable(com.garbevik.acdc.Audio233265 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
