/*
 * Checks TETimer's one-shot behaviour using a handler that pushes each fired id into a blocking
 * queue. Polling with a timeout shows both that an expiry happened and that no extra one follows.
 * It covers one expiry, rescheduling a pending timer, and stopping a pending timer.
 */
package com.symbol.wsm.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.symbol.wsm.android.tools.TETimerExpiry.TETimerID;

public class TETimerTest {

	@Test
	public void firesOnceIsReArmedAndStopped() throws Exception {
		final LinkedBlockingQueue<TETimerID> fired = new LinkedBlockingQueue<TETimerID>();
		TETimerExpiry handler = new TETimerExpiry() {
			public void onTimerExpiry(TETimerID id) {
				fired.add(id);
			}
		};
		TETimer timer = new TETimer(TETimerID.GCHangTimer);

		timer.scheduleTimer(50, handler);
		assertEquals(TETimerID.GCHangTimer, fired.poll(2, TimeUnit.SECONDS));
		// The expired flag is set by the time the handler has run.
		assertTrue(timer.isTimerExpired());

		// Scheduling again replaces the pending run: one expiry, after the later time.
		timer.scheduleTimer(100, handler);
		// Rescheduling clears the expired flag again.
		assertFalse(timer.isTimerExpired());
		Thread.sleep(50);
		// This is made 50 ms after the 100 ms run was scheduled, so the first run would have fired
		// at about 100 ms. The replacement fires at about 200 ms instead.
		timer.scheduleTimer(150, handler);
		assertEquals(TETimerID.GCHangTimer, fired.poll(2, TimeUnit.SECONDS));
		// A second expiry within 300 ms would mean the replaced run was still pending.
		assertEquals(null, fired.poll(300, TimeUnit.MILLISECONDS));

		timer.scheduleTimer(50, handler);
		// Stopping right after scheduling must cancel the pending run and leave the expired flag
		// clear.
		timer.stopTimer();
		assertEquals(null, fired.poll(300, TimeUnit.MILLISECONDS));
		assertFalse(timer.isTimerExpired());
	}
}
