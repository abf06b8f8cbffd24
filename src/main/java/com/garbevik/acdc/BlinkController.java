package com.garbevik.acdc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed rate until stopped, e.g. to blink the elapsed time
 * while paused.
 */
public class BlinkController {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the ticks; does nothing while they already run.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MS);
		}
	}

	/**
	 * Stops the ticks. The task's view keeps whatever state the last tick left.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
