package com.garbevik.acdc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service (being written: issue 4).
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
