/*
 * Runs one-shot timers on one daemon scheduler thread that every TETimer shares. Each
 * scheduleTimer call first stops the pending run, which bumps the run counter, and the queued task
 * carries the counter's new value. expire() drops any task whose value is stale, so a task that
 * fires after it was stopped or replaced calls no handler. Handlers start on new threads, so the
 * shared scheduler thread is not held up.
 */
package com.symbol.wsm.android.tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.symbol.wsm.android.tools.TETimerExpiry.TETimerID;

/**
 * A one-shot timer. Scheduling it again replaces the pending run. The handler is called on a
 * thread of its own, so it may block.
 */
public class TETimer {
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TETimer");
			t.setDaemon(true);
			return t;
		}
	});

	private final TETimerID timerID;
	private ScheduledFuture<?> pending;
	/**
	 * Generation counter that is only compared for equality, so wrapping past Integer.MAX_VALUE
	 * does no harm.
	 */
	private int run = 0;
	/**
	 * Volatile because isTimerExpired reads it without the lock.
	 */
	private volatile boolean expired = false;

	/**
	 * The id is handed to the handler and may be null.
	 */
	public TETimer(TETimerID id) {
		timerID = id;
	}

	public synchronized void scheduleTimer(long timeout, final TETimerExpiry handler) {
		stopTimer();
		expired = false;
		final int thisRun = run;
		pending = scheduler.schedule(new Runnable() {
			public void run() {
				expire(thisRun, handler);
			}
		}, timeout, TimeUnit.MILLISECONDS);
	}

	private void expire(int thisRun, final TETimerExpiry handler) {
		synchronized (this) {
			// A stop or a new schedule after this run was queued wins over it.
			if (thisRun != run) {
				return;
			}
			expired = true;
			pending = null;
		}
		new Thread(new Runnable() {
			public void run() {
				handler.onTimerExpiry(timerID);
			}
		}, "TETimer " + timerID).start();
	}

	/**
	 * Does not wait for an expiry that is already running.
	 */
	public synchronized void stopTimer() {
		run++;
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	public boolean isTimerExpired() {
		return expired;
	}
}
