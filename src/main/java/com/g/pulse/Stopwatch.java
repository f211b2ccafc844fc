package com.g.pulse;

import android.os.SystemClock;

/**
 * Elapsed time of a ride or run, in ms. start() also resumes after pause(); reset() clears it.
 */
public class Stopwatch {

	private long startTime = 0;
	private long elapsedBefore = 0; // time of the runs before the current one
	private boolean running = false;

	public void start() {
		if (!running) {
			startTime = SystemClock.elapsedRealtime();
			running = true;
		}
	}

	public void pause() {
		if (running) {
			elapsedBefore += SystemClock.elapsedRealtime() - startTime;
			running = false;
		}
	}

	public void reset() {
		elapsedBefore = 0;
		running = false;
	}

	public long getElapsedTime() {
		return running ? elapsedBefore + SystemClock.elapsedRealtime() - startTime
				: elapsedBefore;
	}
}
