/*
 * Runs one playback thread that owns an 8000 Hz mono 16-bit streaming AudioTrack and handles
 * Requests from queue in arrival order. Decoders call addOutputBufferB or addOutputBufferS to
 * queue PCM blocks, and run writes them to the track only while active, after a PLAY and before a
 * PAUSE or SHUTDOWN; blocks arriving at other times are dropped. play, pause and halt post a
 * control request and block until run offers the matching ack on callbackSignalQueue, and the
 * static queueLock lets only one such wait run at a time across all instances. The thread must be
 * started before these calls, since they wait without a time limit.
 */
package com.symbol.cec.android.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symbol.service.TEAudioManager;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioTrackWriter extends Thread  {

	/* Track Writer Thread response signals*/
	static final int TRACK_WRITER_ID_PLAY_ACK_OK = 20;
	static final int TRACK_WRITER_ID_PLAY_ACK_FAIL = 21;
	static final int TRACK_WRITER_ID_PAUSE_ACK_OK = 30;
	static final int TRACK_WRITER_ID_PAUSE_ACK_FAIL = 31;
	static final int TRACK_WRITER_ID_SHUTDOWN_ACK_OK = 40;
	static final int TRACK_WRITER_ID_SHUTDOWN_ACK_FAIL = 41;
	
	/* Track Writer Thread request types (request-to-reply) */
	static final int TRACK_WRITER_ID_DATA = 0;
	static final int TRACK_WRITER_ID_PLAY = 1;
	static final int TRACK_WRITER_ID_PAUSE = 2;
	static final int TRACK_WRITER_ID_SHUTDOWN = 3;
	
	// on transition to active - skip the stored amount of samples from GC channel
	static final int RECEIVE_TONE_OVERLAP_SAMPLES_TO_DROP_GC = 0;
	/**
	 * Both drop counts are 0, so PLAY sets receiveToneOverlapSamplesToDrop to 0 and the countdown
	 * drops no data block.
	 */
	static final int RECEIVE_TONE_OVERLAP_SAMPLES_TO_DROP_PC = 0;

	/**
	 * Data and control requests share this queue, so a control request is handled only after the
	 * blocks queued before it; offer in the add methods does not wait.
	 */
	LinkedBlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();
	/**
	 * Carries ack codes from run back to the thread waiting in play, pause or halt.
	 */
	LinkedBlockingQueue<Integer> callbackSignalQueue = new LinkedBlockingQueue<Integer>();

	AudioTrack track = null;
	AudioManager am = null;

	int trackBufferSize = 0;

	float volume = 1.0f;
	boolean speakermode = false;
	int codec = 0;

	/**
	 * Static, so setting it on one writer changes the mode seen by every instance and by the next
	 * PLAY.
	 */
	private static boolean teMode = false;
	public void setTeMode(boolean mode)
	{
		teMode = mode;
	}

	public boolean getTeMode()
	{
		return teMode;
	}

	/**
	 * Focus changes are only logged; playback is not altered by them.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.sip.dbg("afChangeListener() focusChange="+ focusChange, "AWT");
		}
	};
	
	public int getTrackWriterQueueSize() {
		return queue.size();
	}

	public AudioTrackWriter(AudioManager _am) {
		am = _am;
	}

	/**
	 * The block is copied into a new array, so the caller may reuse buffer as soon as this
	 * returns; len counts bytes, 2 per sample, while addOutputBufferS takes len in samples.
	 */
	public void addOutputBufferB(byte[] buffer, int len) {
		Request request = new Request(TRACK_WRITER_ID_DATA);
		request.bufB = new byte[len];
		request.len = len;
		System.arraycopy(buffer, 0, request.bufB, 0, len);
		queue.offer(request);
	}

	public void addOutputBufferS(short[] buffer, int len) {
		Request request = new Request(TRACK_WRITER_ID_DATA);
		request.bufS = new short[len];
		request.len = len;
		System.arraycopy(buffer, 0, request.bufS, 0, len);
		queue.offer(request);

	}
	/**
	 * Static, so play, pause and halt on all instances are serialized against each other.
	 */
	private static Object queueLock = new Object();
	
	
	/**
	 * Samples still to discard after a PLAY; it can go below zero because a block is dropped
	 * whole, e.g. 100 left and a 160-sample block gives -60.
	 */
	private static int receiveToneOverlapSamplesToDrop = 0;
	private static boolean bUseAudioFocus = true;

	public boolean pause() {

		synchronized (queueLock) {
			int signal = -1;
			Log.sip.dbg("pause()", "AWT");

			queue.offer(new Request(TRACK_WRITER_ID_PAUSE));
			
			while (signal != TRACK_WRITER_ID_PAUSE_ACK_OK && signal != TRACK_WRITER_ID_PAUSE_ACK_FAIL) {
				try {
					// A Long.MAX_VALUE timeout makes this wait without practical limit. An ack
					// meant for another request is put back at the tail and the loop sleeps 50 ms
					// before polling again.
					signal = callbackSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					if (signal == TRACK_WRITER_ID_PAUSE_ACK_OK || signal == TRACK_WRITER_ID_PAUSE_ACK_FAIL) break;
					else callbackSignalQueue.offer(signal);	
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the wait, and since signal then holds no OK ack, false is
					// returned.
					Log.sip.err("pause() exception "+ e.toString(), "AWT");
					break;
				}
			}
			Log.sip.dbg ("pause() is done! siganl="+signal, "AWT");
			return (signal == TRACK_WRITER_ID_PAUSE_ACK_OK ? true: false);
		}
	}

	public boolean play(int _codec) {

		synchronized (queueLock) {
			codec = _codec;
			queue.offer(new Request(TRACK_WRITER_ID_PLAY));
			int signal = -1;
			while (true) {
				try {
					signal = callbackSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					if (signal == TRACK_WRITER_ID_PLAY_ACK_OK || signal == TRACK_WRITER_ID_PLAY_ACK_FAIL) break;
					else callbackSignalQueue.offer(signal);	
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Log.sip.err("play() exception "+ e.toString(), "AWT");
					break;
				}
			}
			Log.sip.dbg ("play() is done! signal="+signal, "AWT");
			return (signal == TRACK_WRITER_ID_PLAY_ACK_OK ? true : false);
		}
	}

	public boolean halt() {
		synchronized (queueLock) {
			int signal = -1;
			Log.sip.dbg("haltThread()", "AWT");
			queue.offer(new Request(TRACK_WRITER_ID_SHUTDOWN));
			
			while (true) {
				try {
					signal = callbackSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					if (signal == TRACK_WRITER_ID_SHUTDOWN_ACK_OK || signal == TRACK_WRITER_ID_SHUTDOWN_ACK_FAIL) break;
					else callbackSignalQueue.offer(signal);	
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Log.sip.err("halt() exception "+ e.toString(), "AWT");
					break;
				}
			}
			// Both queues are emptied after the ack, so data posted after shutdown and any stray
			// acks are discarded.
			queue.clear();
			callbackSignalQueue.clear();  
			Log.sip.dbg ("haltThread() is done! signal="+signal, "AWT");
			return (signal == TRACK_WRITER_ID_SHUTDOWN_ACK_OK ? true : false);
		}
	}

	/**
	 * Flushes, stops and releases the track and clears the reference; with no track it does
	 * nothing.
	 */
	private void haltTrack() {
		Log.sip.inf("haltTrack", "AWT");
		if (track != null) {
			track.flush();
			track.stop();
			track.release();
			track = null;
		}
	}

	private boolean checkTrack() {

		// A track is rebuilt when missing or when its stream type no longer matches
		// TEAudioManager.outputStreamType(), so a change of output stream is picked up at the next
		// PLAY that finds the track not playing.
		if (track == null || track.getStreamType() != TEAudioManager.outputStreamType()) {
			Log.sip.dbg("checkTrack: re-create track", "AWT");
			haltTrack();
			return startTrack();
		}
		return true;
	}

	/**
	 * Applied from the calling thread straight to the current track and not stored, so a track
	 * built later by startTrack does not get these values.
	 */
	public void setStereoVolume(float leftVolume, float rightVolume){
		Log.sip.dbg("setStereoVolume left="+leftVolume+", right="+rightVolume, "AWT");
		if(track != null)
			track.setStereoVolume(leftVolume, rightVolume);
	}

	public void setSpeakerMode(boolean mode) {
		speakermode = mode;
	}

	private boolean startTrack() {

		if (track != null) {
			haltTrack();
		}

		// getMinBufferSize returns a negative error code when it cannot compute a size; the
		// maximum with 1600 gives 1600 bytes then or whenever the minimum is smaller, e.g. 640
		// becomes 1600.
		trackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		trackBufferSize = Math.max(1600, trackBufferSize);

		Log.sip.dbg("Create AudioTrack with buffer size="+trackBufferSize, "AWT");
		track = new AudioTrack(TEAudioManager.outputStreamType(), 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
		int tries = 0;
		Log.sip.inf("Check AudioTrack state...", "ATW");
		// Polls the state up to 10 times with 50 ms sleeps in between, about 450 ms in all. On
		// failure the track is released and cleared, and false is returned.
		while (track.getState() != AudioTrack.STATE_INITIALIZED) {
			tries++;
			if (tries == 10) break;
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Log.sip.err("startTrack() exception"+ e.toString(),"AWT");
				return false;
			}
			Log.sip.dbg("Wait for AudioTrack to start... state="+track.getState(), "AWT");
		}
		
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			Log.sip.err("Can't start the AudioTrack!", "AWT");
			track.release();
			track = null;
			return false;
		}
		Log.sip.dbg("AudioTrack started.", "AWT");
		return true;
	}

	/**
	 * Static count of samples written since the last PLAY; PAUSE uses it as the marker position
	 * for the end of written audio.
	 */
	static int frameCounter = 0;

	public void run() {

		try {
			boolean active = false;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// A failed build here does not stop the thread.
			startTrack();
			Log.sip.dbg("AudioTrackWriter thread starting....", "AWT");

	        // Local to run and cleared before each wait, so a marker callback left over from an
	        // earlier pause cannot release a later one.
	        final LinkedBlockingQueue<Integer> pause_q = new LinkedBlockingQueue<Integer>();

			while (true) {
				Request request;
				try {
					request = queue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Log.sip.err("run() exception"+e.toString(), "AWT");
					break;
				}
				// While track is null data is dropped and PLAY builds the track again.
				if (request == null) continue;

				if (request.id != TRACK_WRITER_ID_DATA)
					Log.sip.dbg("AudioTrackWriter thread received request with id: "+request.id, "AWT");

				try {
					switch (request.id) {
						case TRACK_WRITER_ID_DATA:
							if (active) {
								if (request.bufB != null) {

								    // Byte blocks count as len / 2 samples for both the drop
								    // countdown and frameCounter; a 320-byte block is 160 samples.
								    if (receiveToneOverlapSamplesToDrop > 0) {
								        receiveToneOverlapSamplesToDrop -= request.len / 2;
								    }
								    else {
								        track.write(request.bufB, 0, request.len);
								        frameCounter += request.len / 2;
								    }
								}
								else {
	                                if (request.bufS != null) {

	                                    if (receiveToneOverlapSamplesToDrop > 0) {
	                                        receiveToneOverlapSamplesToDrop -= request.len;
	                                    }
	                                    else {
	                                        track.write(request.bufS, 0, request.len);
	                                        frameCounter += request.len;
	                                    }
	                                }
								}
							}
							break;

						case TRACK_WRITER_ID_PLAY:
						    // Focus is requested only when the client is not muted, an
						    // AudioManager was given and focus use is on; a refused request is
						    // only logged and playback still starts.
						    if (TEStateMachine.isClientMuted() == false) {
						    	if(am != null && bUseAudioFocus == true) {
						    		int result = am.requestAudioFocus(afChangeListener, TEAudioManager.outputStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						    		if(result ==  AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
						    			Log.sip.dbg ("granted audio focus","AWT");
						    		else
						    			Log.sip.wrn("can't grant audio focus ret="+result, "AWT");
						    	}
						    } else
						        Log.sip.dbg ("PTT in COEXIST state. Hence not requesting Audio Focus.", "AWT");

								// The track is rebuilt and started only if it is not already playing. A
								// track that cannot be built fails the request.
								if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
									if (!checkTrack()) {
										callbackSignalQueue.offer(TRACK_WRITER_ID_PLAY_ACK_FAIL);
										break;
									}
									track.play();
						    }
						
							// on START - skip the stored amount of samples from compound channel for "beep" sound effect
							if (teMode == false) {
							    receiveToneOverlapSamplesToDrop = RECEIVE_TONE_OVERLAP_SAMPLES_TO_DROP_GC;
							}
							else {
								receiveToneOverlapSamplesToDrop = RECEIVE_TONE_OVERLAP_SAMPLES_TO_DROP_PC;
							}

							active = true;
							// Restarting the count here makes the next PAUSE marker cover only
							// samples written since this PLAY.
							frameCounter = 0; 
							callbackSignalQueue.offer(TRACK_WRITER_ID_PLAY_ACK_OK);
							Log.sip.dbg("TrackWriter played.", "AWT");
							break; 

						case TRACK_WRITER_ID_PAUSE:
							// Focus is abandoned under the same AudioManager and flag conditions
							// it was requested under, without the mute check.
							if (am != null && bUseAudioFocus == true) {
								am.abandonAudioFocus(afChangeListener);
							}
							// With no track this call throws, and the handler below answers
							// PAUSE_ACK_FAIL.
							if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

								pause_q.clear();
								// wait to play all samples in buffers before pause:
								track.setNotificationMarkerPosition(frameCounter);
								track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

									public void onMarkerReached(AudioTrack arg0) {
										Log.sip.dbg("listener got called", "AWT");
										pause_q.offer(0); //release waiting for the marker lock
									}
									public void onPeriodicNotification(AudioTrack arg0) {}

								} );

								try {
									// Waits at most 800 ms for the marker; on timeout the track is
									// paused anyway and the unplayed rest is discarded by the
									// flush below.
									Integer q_ret = pause_q.poll(800, TimeUnit.MILLISECONDS);
									if(q_ret == null)
										Log.sip.wrn("pause_q timeout!", "AWT");
								} catch (InterruptedException e) {
									Log.sip.err("case TRACK_WRITER_ID_PAUSE: exception"+ e.toString(), "AWT");
									break;
								}
								Log.sip.dbg("frameCounter="+frameCounter + ", head_pos="+ track.getPlaybackHeadPosition(),"AWT");
								track.pause();
							}
							// Flushing drops any samples still buffered, so the next PLAY starts
							// from fresh data.
							track.flush();
							active = false;
							callbackSignalQueue.offer(TRACK_WRITER_ID_PAUSE_ACK_OK);
							Log.sip.dbg ("Audio TrackWriter is paused...", "AWT");
							break;

						case TRACK_WRITER_ID_SHUTDOWN:

							// clean all lost acks if any
							callbackSignalQueue.clear();
							active = false;
						
							Log.sip.dbg ("TrackWriter is shutting down...", "AWT");
							break;	
					}
				} catch (RuntimeException e) {
					// A request that fails is answered with its FAIL ack and the thread goes on, so its
					// caller and later requests are not left waiting.
					Log.sip.err("run() - request " + request.id + " failed: " + e, "AWT");
					if (request.id == TRACK_WRITER_ID_PLAY)
						callbackSignalQueue.offer(TRACK_WRITER_ID_PLAY_ACK_FAIL);
					else if (request.id == TRACK_WRITER_ID_PAUSE)
						callbackSignalQueue.offer(TRACK_WRITER_ID_PAUSE_ACK_FAIL);
				}
				
				// Shutdown ends the loop, and the track is released before SHUTDOWN_ACK_OK is
				// sent. An exception outside a request, as in that release, sends no ack.
				if (request.id == TRACK_WRITER_ID_SHUTDOWN) {
					break;
				}
			}

			// Reached through SHUTDOWN or an interrupt while polling queue; in both cases the
			// track is released and SHUTDOWN_ACK_OK is offered.
			haltTrack();
			callbackSignalQueue.offer(TRACK_WRITER_ID_SHUTDOWN_ACK_OK);
		} catch (Exception e) {
			Log.sip.err("run() - exception", "AWT");
		}
		return;
	}

	/**
	 * A data request carries exactly one of bufB or bufS, with len in bytes for bufB and in
	 * samples for bufS; control requests carry neither.
	 */
	class Request {
		int id;
		byte[] bufB;
		short[] bufS;
		int len;

		Request(int id) {
			this.id = id;
			this.bufB = null;
			this.bufS = null;
			this.len = 0;
		}
	}
}
