/*
 * Contract for an audio sink that accepts audio bytes or blank audio, switches speaker, te mode
 * and stereo volume, and reports how much audio it still has queued.
 */
package com.symbol.wsm.android.audio;

public interface AudioOutputInterface {
	public boolean isInRecvMode();
	public void play();
	public void pause();
	public void halt();
	public void init();
	public int write(byte[] audioBuffer, int offset, int c) throws Exception;
	public int writeBlank(int len);
	public void setSpeakerMode(boolean bTurnOn);
	public void setTeMode(boolean _teMode);
	public boolean getTeMode();
	public void setStereoVolume(float lv, float rv);
	public int getAudioQueueSize();
	public void setHighThreadPriority(Thread thread);
}
