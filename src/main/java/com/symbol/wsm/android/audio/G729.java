/*
 * Native G729 encoder and decoder entry points; VAD_DISABLED and VAD_ENABLED are passed as vadon
 * when initialising the coder and when encoding.
 */
package com.symbol.wsm.android.audio;

public class G729 {
	public static final int VAD_DISABLED = 0;
	public static final int VAD_ENABLED = 1;
	
	public static native int encode(byte [] buf_in, byte [] buf_out, int vadon);
	public static native boolean initCoder(int vadon);
	public static native int decode(byte [] input, byte [] output, int BFI);
	public static native boolean initDecoder();	
}
