/*
 * Declares native entry points that process byte or short audio buffers against a voice-activity
 * detection threshold, plus a static noise-reduction flag that starts on.
 */
package com.symbol.wsm;

public class LibNetVox {
	public static native int configure();
	public static native int process(byte [] buf_in, int size, double VADDetectionThreshold, byte [] buf_out, int VADSilenceTh);
	public static native int processS(short [] buf_in, int size, double VADDetectionThreshold, short [] buf_out, int VADSilenceTh);
	public static native int procExt(byte [] buf_in, int size, double VADDetectionThreshold, byte [] buf_out, int VADSilenceTh, long[] VADSilenceDuration, double[] speechLevel);
	public static boolean noise_reduction = true; // default on
}
