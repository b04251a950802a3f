/*
 * Converts between 16-bit linear PCM and G.711 A-law bytes. The array methods run the private
 * per-sample coders; the encoder reads input from off and the decoder from 0, and both write
 * output from index 0.
 */
package com.symbol.wsm.android.audio;

/**
 * ITU-T G.711 A-law: one byte a 16-bit sample.
 */
public class G711 {

	public static void linear2alaw(short[] in, int off, byte[] out, int n) {
		for (int i = 0; i < n; i++) {
			out[i] = linear2alaw(in[off + i]);
		}
	}

	public static void alaw2linear(byte[] in, short[] out, int n) {
		for (int i = 0; i < n; i++) {
			out[i] = alaw2linear(in[i]);
		}
	}

	private static byte linear2alaw(short sample) {
		int pcm = sample >> 3; // 13-bit magnitude
		int mask;
		if (pcm >= 0) {
			mask = 0xD5; // sign bit set, even bits inverted
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		// Picks the smallest segment whose range holds pcm. For 100, the loop passes 31 and 63 and
		// stops at seg 2 (up to 127), which gives code bits 0x29 before the mask.
		while (seg < 8 && pcm > ((0x20 << seg) - 1)) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		aval |= (seg < 2) ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	private static short alaw2linear(byte code) {
		int a = (code & 0xFF) ^ 0x55;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) (((a & 0x80) != 0) ? t : -t);
	}
}
