/*
 * Round-trips a ramp of 16-bit PCM samples through the A-law and mu-law G.711 coders. It checks
 * that each decoded sample stays within the quantisation error allowed for its size.
 */
package com.symbol.wsm.android.audio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

	private static short[] ramp() {
		short[] pcm = new short[160];
		for (int i = 0; i < pcm.length; i++) {
			// Values run from -32000 up to 31600 in steps of 400 and cross zero at i = 80, so both
			// signs and the smallest magnitudes are covered.
			pcm[i] = (short) (-32000 + i * 400);
		}
		return pcm;
	}

	/** Each step is 1/16 of its segment, so the error stays within 1/32 of the value, plus the smallest step. */
	private static void assertWithinStep(short[] in, short[] out, int smallestStep) {
		for (int i = 0; i < in.length; i++) {
			int error = Math.abs(in[i] - out[i]);
			// For example, an input of 32000 may be off by at most 1000 plus the smallest step.
			assertTrue(in[i] + " came back as " + out[i], error <= Math.abs(in[i]) / 32 + smallestStep);
		}
	}

	@Test
	public void aLawRoundTripStaysWithinTheStep() {
		short[] pcm = ramp();
		byte[] coded = new byte[160];
		short[] decoded = new short[160];
		G711.linear2alaw(pcm, 0, coded, 160);
		G711.alaw2linear(coded, decoded, 160);
		// A-law is given 16 as its smallest step, and mu-law below is given 8.
		assertWithinStep(pcm, decoded, 16);
	}

	@Test
	public void muLawRoundTripStaysWithinTheStep() {
		short[] pcm = ramp();
		byte[] coded = new byte[160];
		short[] decoded = new short[160];
		G711Ulaw.linear2ulaw(pcm, 0, coded, 160);
		G711Ulaw.ulaw2linear(coded, decoded, 160);
		assertWithinStep(pcm, decoded, 8);
	}
}
