/*
 * Records which codec an audio object uses, fixed by the value passed to its constructor.
 */
package com.symbol.wsm.android.audio;

public class AudioBase {
	public static final int ULAW_CODEC = 0;
	public static final int ALAW_CODEC = 8;
	public static final int G729_CODEC = 18;
	public int codec = ULAW_CODEC; // constructor overwrite this
	public AudioBase(int _codec) {codec = _codec;}
}
