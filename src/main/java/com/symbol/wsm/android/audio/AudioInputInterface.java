/*
 * Contract for an audio source that is initialised, started, stopped, halted and read into byte
 * buffers.
 */
package com.symbol.wsm.android.audio;

public interface AudioInputInterface {
	public boolean init(boolean rcvBroadcast);
	public boolean halt();
	public boolean start();
	public boolean stop();
	public int read(byte[] buffer, int offset,int bufferSize);
	public void setHighThreadPriority(Thread thread);	
}
