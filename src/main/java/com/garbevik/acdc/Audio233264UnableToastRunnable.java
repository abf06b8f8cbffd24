/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233264UnableToastRunnable implements java.lang.Runnable {
	final com.garbevik.acdc.Audio233264 owner;

	Audio233264UnableToastRunnable(com.garbevik.acdc.Audio233264 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
