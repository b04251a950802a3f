/*
 * Controls microphone capture through one AudioRecorder thread held in recorderThread. init builds
 * and starts that thread, start and stop ask it to begin or end recording, read pulls captured
 * bytes from it, and halt shuts it down and drops the reference. Until init has run, or after
 * halt, start and stop return false and read returns 0.
 */
package com.symbol.cec.android.media;

import android.media.AudioManager;

import com.symbol.wsm.android.audio.AudioBase;
import com.symbol.wsm.android.audio.AudioInputInterface;
import com.symbol.wsm.android.tools.Log;

public class AudioInput extends AudioBase implements AudioInputInterface {

	public static boolean needToResetRecorder= false;
	AudioRecorder recorderThread = null;
	AudioManager am;
	int frameSize;
	public AudioInput(AudioManager _am, int codec, int frame_size) {
		super(codec);
		am = _am;
		frameSize=frame_size;
	}

	/**
	 * A recorder left from an earlier init is halted first, so each call replaces the capture
	 * thread instead of leaving two running; true is returned without checking the new thread.
	 */
	public boolean init(boolean te_flag) {
	    Log.sip.inf("Init", "AI");
		if (recorderThread != null) {
			halt();
		}
		
		recorderThread = new AudioRecorder(te_flag, codec, am,frameSize);
		recorderThread.start();
		return true;
	}

	public boolean start() {
	    Log.sip.inf("AudioInput start", "AI");
		if (recorderThread != null) {
			if (recorderThread.startRecording() == true) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean stop() {
	    Log.sip.inf("AudioInput stop", "AI");
		if (recorderThread != null) {
			if (recorderThread.stopRecording() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reference is dropped whether or not haltRecorder succeeds, so the return value only
	 * reports the recorder's answer.
	 */
	public synchronized boolean halt() {
        Log.sip.inf("AudioInput halt", "AI");
        if (recorderThread != null) {
            if (recorderThread.haltRecorder() == true) {
                recorderThread = null;
                return true;
            }
        }
        recorderThread = null;
        return false;
    }

	public void setHighThreadPriority(Thread thr) {
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
	}


	@Override
	public int read(byte[] buf, int offset, int size) {
		// Read once: halt may clear the field while this thread is between the check and the call.
		AudioRecorder recorder = recorderThread;
		if (recorder != null) return recorder.read(buf, offset, size);
		else return 0;
	}
}
