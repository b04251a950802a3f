/*
 * Converts between 16-bit linear PCM and G.711 mu-law bytes, with array methods that run the
 * private per-sample coders. The encoder adds BIAS before it finds the exponent, and the decoder
 * takes it off again.
 */
package com.symbol.wsm.android.audio;

/**
 * ITU-T G.711 mu-law: one byte a 16-bit sample.
 */
public class G711Ulaw {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public static void linear2ulaw(short[] in, int off, byte[] out, int n) {
		for (int i = 0; i < n; i++) {
			out[i] = linear2ulaw(in[off + i]);
		}
	}

	public static void ulaw2linear(byte[] in, short[] out, int n) {
		for (int i = 0; i < n; i++) {
			out[i] = ulaw2linear(in[i]);
		}
	}

	private static byte linear2ulaw(short sample) {
		int pcm = sample;
		int sign = (pcm < 0) ? 0x80 : 0;
		if (pcm < 0) {
			pcm = -pcm;
		}
		// Clipping at CLIP keeps pcm + BIAS at most 32767 (32635 + 132), inside the 15 bits that
		// the exponent search covers.
		pcm = Math.min(pcm, CLIP) + BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static short ulaw2linear(byte code) {
		int u = ~code & 0xFF;
		int t = (((u & 0x0F) << 3) + BIAS) << ((u & 0x70) >> 4);
		return (short) (((u & 0x80) != 0) ? (BIAS - t) : (t - BIAS));
	}
}
