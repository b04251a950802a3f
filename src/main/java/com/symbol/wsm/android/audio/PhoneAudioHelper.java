/*
 * Coordinates push-to-talk audio: one lazily created instance works with a static TEAudioManager
 * to play tone clips, start and stop send-only G729 group calls on a channel's multicast socket,
 * and tear down the jitter buffer and audio output. Call setup and teardown hold teAudioLock so
 * they do not interleave, and tone playback is synchronized on the instance.
 */
package com.symbol.wsm.android.audio;

import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.channels.TEChannel;
import com.symbol.pttexpress.R;
import com.symbol.service.TEAudioManager;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.MulticastTransport;

public class PhoneAudioHelper {
	static PhoneAudioHelper instance = null;
	static TEAudioManager audioManager = null;
	static LockerHelper teAudioLock = new LockerHelper();
	int numberOfEOT = 0;
	JitterBuffer jitter = null;
	AudioOutputInterface ao = null;
	String lastPeerIp = "";
	long lastPktRcvdTime = 0;

	/**
	 * Stops the writer thread of any manager left from an earlier construction, then builds a new
	 * manager, starts its writer thread and loads the clips.
	 */
	PhoneAudioHelper() {
		if (audioManager != null) {
			TEAudioManager.stopWriterThread();
			audioManager = null;
		}

		audioManager = new TEAudioManager(Log.te);
		audioManager.startWriterThread();
		audioManager.initClips();
	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static PhoneAudioHelper getInstance() {
		if (instance == null) {
			instance = new PhoneAudioHelper();	
		}

		return instance;
	}

	public TEAudioManager getAudioManager() {
		return audioManager;
	}

	
	/**
	 * When the client is muted, playing clips are stopped instead of starting one. Otherwise each
	 * tone maps to a raw clip, with CHANNEL_1_TONE and CHANNEL_N_TONE reusing the call-receive and
	 * busy clips, and bLoop is passed through to repeat the clip.
	 */
	public synchronized void playTone(TONE_TYPE tt, boolean bLoop) {
		// no tones while the client is muted
		if (TEStateMachine.isClientMuted() == true) {
			stopAllTones();
		} else {
			Log.te.inf2(Log.Module.PAH.name(), "Playing tone " + tt);

			int resId = 0;
			switch (tt) {
			case SERVICE_AVAILABLE_TONE: {
				resId = R.raw.service_available_48;
				break;
			}
			case SERVICE_UNAVAILABLE_TONE: {
				resId = R.raw.service_unavailable_48;
				break;
			}
			case BONK_TONE: {
				resId = R.raw.bonk_tone_48;
				break;
			}
			case BUSY_TONE: {
				resId = R.raw.call_user_busy_tone_48;
				break;
			}
			case TALK_PERMIT_TONE: {
				resId = R.raw.talk_permit_tone_48;
				break;
			}
			//Floor release uses the call idle tone.
			case FLOOR_RELEASE_TONE: {
				resId = R.raw.call_idle_tone_48;
				break;
			}
			case CALL_RECEIVE_TONE: {
				resId = R.raw.call_receive_tone_48;
				break;
			}
			case CALL_DROP_TONE: {
				resId = R.raw.call_dropped_tone_48;
				break;
			}
			case CHANNEL_1_TONE: {
				resId = R.raw.call_receive_tone_48;
				break;
			}
			case CHANNEL_N_TONE: {
				resId = R.raw.call_user_busy_tone_48;
				break;
			}
			}
			audioManager.playClip(resId, bLoop);
		}
	}

	public void stopAllTones() {
		audioManager.stopClip(0);
	}

	public enum TONE_TYPE {
		BONK_TONE, BUSY_TONE, TALK_PERMIT_TONE, FLOOR_RELEASE_TONE, CALL_RECEIVE_TONE, CALL_DROP_TONE, SERVICE_AVAILABLE_TONE, SERVICE_UNAVAILABLE_TONE, CHANNEL_1_TONE, CHANNEL_N_TONE
	};

	/**
	 * The same teardown as stopGroupCall, but it runs unconditionally and leaves the audio mode
	 * unchanged.
	 */
	public void resetAudioResource() {
		synchronized(teAudioLock) {
			resetJitter();
			if (ao != null) {
				ao.halt();
				ao.setTeMode(false);
			}

			ao = null;
			audioManager.stopAudio();
			audioManager.setAudioActive(false);
		}
	}
	
	
	/**
	 * Returns false without touching audio when the channel or its multicast transport is missing.
	 * Under teAudioLock, active audio is halted, then audio is initialised with the G729 codec on
	 * the channel's multicast socket, group and port and switched to send-only. Either failure
	 * marks the channel not initiated and loops the bonk tone; success plays the talk-permit tone
	 * once and marks the channel initiated.
	 */
	public boolean makeGroupCall(TEChannel channel) {
		Log.te.dbg2(Log.Module.PAH.name(), "Attempting to make group call");
		if (channel == null) {
				Log.te.err2(Log.Module.PAH.name(), "Could not make Group call since channel is null");
				return false;
			}
		MulticastTransport transport = channel.getMulticastTransport();
		if (transport == null) {
			return false;
		}
		stopAllTones();
		
		synchronized (teAudioLock) {
			if (audioManager.isAudioActive() == true) {
				audioManager.halt();
			}
			if (audioManager.initAudio(true, AudioBase.G729_CODEC, 20, 1, channel.getMulticastTransport().getSocket(), transport.getIpgroup(), transport.getPort(), null, null) == false) {
				Log.te.err("makeGroupCall failed on initAudio()", Log.Module.PAH.name());
				channel.setOnCallInitiated(false);
				playTone(TONE_TYPE.BONK_TONE, true);
				return false;
			}
			Log.te.dbg2(Log.Module.PAH.name(), "ipBroadcastGroup " + transport.getIpgroup() + "  port " + transport.getPort());
			int ch_flag = 0; // change ch_flag here when we have multi-channel
			// support;
			boolean retAudio = audioManager.setAudioMode(PhoneAudioManager.SENDONLY | ch_flag);
			if (retAudio == false) {
				Log.te.err("makeGroupCall failed on setAudioMode()", Log.Module.PAH.name());
				channel.setOnCallInitiated(false);
				playTone(TONE_TYPE.BONK_TONE, true);
				return false;
			} else {
				playTone(TONE_TYPE.TALK_PERMIT_TONE, false);
				channel.setOnCallInitiated(true);
			}
		}
		
		return true;
	}
	
	public void stopGroupCall() {
		synchronized(teAudioLock) {
			// Acts only when the manager is in te mode; otherwise the call does nothing.
			if(audioManager.isTeMode()) {
				Log.te.dbg("Stoping GC", Log.Module.PAH.name());
				audioManager.setAudioMode(PhoneAudioManager.INACTIVE);
				audioManager.setAudioActive(false);
				audioManager.stopAudio();
				resetJitter();
				if (ao != null) {
					ao.halt();
					ao.setTeMode(false);
				}
				ao = null;
			}
			
		}
	}
	
	/**
	 * showStatistics must run before flushAndReset, which zeroes the counters it reports.
	 */
	public void resetJitter(){
		if(jitter != null){
			jitter.showStatistics();
			jitter.flushAndReset();
		}
	}
	
}
