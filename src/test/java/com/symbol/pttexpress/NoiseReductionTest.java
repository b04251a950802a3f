/*
 * Checks noise reduction in both directions. With noiseReduction on and the mic giving steady
 * noise, the packets sent to the group must fall well below the noise level, and a peer's noise
 * spurt must also be played quieter. rms gives the root-mean-square level compared against
 * AppHost.NOISE.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class NoiseReductionTest {

	/**
	 * Covers [from, to); an empty range divides 0 by 0 and yields NaN.
	 */
	static double rms(short[] x, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) x[i] * x[i];
		}
		return Math.sqrt(sum / (to - from));
	}

	/**
	 * G.729 alone keeps steady noise at more than half its level; the noise suppressor takes it
	 * well below a quarter once it has adapted. The mic's first 200 ms, the talk-permit tone's echo,
	 * go out as silence.
	 */
	@Test
	public void noiseReductionQuietsSteadyNoiseSentAndPlayed() throws Exception {
		AppHost.mic(true);
		GroupReceiveTest.listen();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0", "noiseReduction", "true", "gcHangTimer", "1000");
		View gc = activity.findViewById(R.id.buttonGC);

		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		List<byte[]> talk = peer.receive(2500);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
		AppHost.waitForState(TEState.IDLE);
		// The first packet's 200 bytes at offset 20 hold the first 200 ms (1600 samples) and are
		// expected to be near silence, below 300.
		assertTrue(rms(GroupPeer.decode(talk.get(0), 20, 200), 0, 1600) < 300);
		short[] sent = null;
		// Only the last packet is measured, since by then the suppressor has had the longest time
		// to adapt.
		for (int i = 1; i < talk.size(); i++) {
			sent = GroupPeer.decode(talk.get(i), 225, 200);
		}
		assertTrue(rms(sent, 0, sent.length) < AppHost.NOISE / 4);

		// Seed 2 makes the noise identical on every run, and 12 packets give the suppressor time
		// to adapt.
		GroupReceiveTest.talk(peer, 12, new Random(2));
		AppHost.waitForState(TEState.IDLE);
		peer.close();
		short[] played;
		synchronized (GroupReceiveTest.played) {
			played = GroupPeer.samples(GroupReceiveTest.played.toByteArray());
		}
		assertTrue(played.length > 6 * 1600);
		// Measures the last 3200 samples (400 ms) of playback.
		assertTrue(rms(played, played.length - 3200, played.length) < AppHost.NOISE / 4);
	}
}
