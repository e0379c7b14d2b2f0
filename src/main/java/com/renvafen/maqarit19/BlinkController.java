/*
 * Posts a self-repeating runnable to the main looper: start schedules the first run half a second
 * later, each run schedules the next, and stop cancels the pending one.
 */
package com.renvafen.maqarit19;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
final class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// The flag keeps a second start from adding a second chain of ticks.
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
