/*
 * Base class for the per-call audio controller. It holds the codec and frame settings, the RTP
 * sender and receiver, and the media direction. Every initAudio overload, and initAudioWithPTime,
 * ends in the abstract nine-argument initAudio that subclasses implement. setAudioMode then
 * switches sender and receiver on or off to match the direction and mute state. stopAudio, under
 * the instance lock, halts both and closes the socket only when this class created it.
 */
package com.symbol.wsm.android.audio;

import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.StunSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public abstract class PhoneAudioManager {

	static Object audioLock = new Object();
	protected Log log  = null;
	protected int payload_type = 0;
	protected int sample_rate = 8000;
	protected int sample_size = 1;
	protected int frame_size = 500;
	protected int frame_time = 160;
	protected int frame_rate = 16;		
	/**
	 * Starts INACTIVE and is replaced by each setAudioMode call.
	 */
	protected int mode = INACTIVE;
	public static final int SENDRECV = 50;
	public static final int SENDONLY = 51;
	public static final int RECVONLY = 52;
	public static final int INACTIVE = 53;
	protected float voice_volume = 1.0F;
	protected float ringer_volume = 1.0F;
	protected DatagramSocket socket = null;
	/**
	 * Set to true only by the overload that builds its own socket from an ip and port, so
	 * stopAudio never closes a socket a caller passed in.
	 */
	boolean manageSocket = false;
	protected RtpSender sender = null;
	protected RtpReceiver receiver = null;
	protected AudioInputInterface audio_input = null;
	protected AudioOutputInterface audio_output = null;

	protected int dir;		
	protected boolean teMode = false;

	public boolean isTeMode() {
		return teMode;
	}

	public void setTeMode(boolean mode) {
		this.teMode = mode;
	}

	private boolean audioActive = false;

	public static final int CLIP_ANY_TONE = 0;

	/**
	 * Holds the mode that was in force before the last setAudioMode; RtpReceiver.activate compares
	 * it with mode to spot an INACTIVE to RECVONLY change.
	 */
	protected int prevAudioMode = SENDRECV;


	/**
	 * Builds a UDP socket through StunSocket, marks it as owned and delegates. If delegation
	 * returns false, the socket is closed here; any exception is logged and reported as false.
	 */
	public boolean initAudio(int audio_codec, int frames, int direction,
			String ip, int local_port, String remote_addr, int remote_port) {
		if (log == null) {
			log = Log.sip;
		}
		try {
			StunSocket s = StunSocket.createUdpSocket(ip, local_port, false);
			log.dbg("initAudio: created UDP socket " + s.toString());
			manageSocket = true;
			if (initAudio(audio_codec, frames, direction, 
					s.getUdpSocket(), remote_addr, remote_port, null))
				return true;
			s.getUdpSocket().close();
		} catch (Exception e) {
			log.err(e.toString());
		}

		return false;
	}


	public boolean initAudioWithPTime(int audio_codec, int ptime,
			DatagramSocket socket, String remote_addr, int remote_port, SipCall _sipCall) {
		// Turns the packet time into frames per packet: 10 ms per frame for G729 and 20 ms for
		// u-law and A-law. For example, ptime 20 gives 2 frames with G729 and 1 with u-law. Other
		// codecs keep 1, and direction is passed as 0.
		int frames = 1;
		
		if(audio_codec == AudioBase.G729_CODEC) {
			frames = ptime / 10;			
		} else if(audio_codec == AudioBase.ULAW_CODEC
				|| audio_codec == AudioBase.ALAW_CODEC) {
			frames = ptime / 20;
		}
		
		// Integer division gives 0 when ptime is shorter than one frame, for example u-law with
		// ptime 10, so at least one frame is kept.
		if(frames == 0) {
			frames = 1;
		}
		log.dbg("initAudioWithPTime ptime=" + ptime + " frames=" + frames, "AM");
		return initAudio(false, audio_codec, frames, 0, socket, remote_addr, remote_port, null,_sipCall);
	}


	public boolean initAudio(int audio_codec, int frames, int direction,
			DatagramSocket socket, String remote_addr, int remote_port, SipCall _sipCall) {

		return initAudio(false, audio_codec, frames, direction, socket, remote_addr, remote_port, null, _sipCall);
	}

	public abstract boolean initAudio(boolean teMode, int audioCodec, int frames, int direction, 
			DatagramSocket socket, String remoteAddr, int remotePort,
			DatagramPacket firstPacket, SipCall sipCall);

	public abstract void halt();

	public abstract void setSpeakerOn(boolean flag);

	protected abstract boolean isSpeakerOn();

	/**
	 * Stops ringback first, then the sender and receiver, and then the owned socket. After that it
	 * leaves in-call mode and clears the active flag, and it returns true on every path.
	 */
	public boolean stopAudio() {
		log.dbg("stopAudio -> active=" + isAudioActive(), "AM");
		synchronized (this) {
			ringback(false);

			if (sender != null) {
				sender.halt();
				sender = null;
				log.dbg("sender halted", "AM");
			}
			if (receiver != null) {
				receiver.halt();
				receiver = null;
				log.dbg("receiver halted", "AM");
			}
			if (manageSocket && socket != null) {
				socket.close();
				socket = null;
			}

			setInCallMode(false);

			setAudioActive(false);
		}

		log.dbg("stopAudio end", "AM");
		return true;
	}

	protected abstract void setInCallMode(boolean flag);

	public int getMode() {
		return mode;
	}


	/**
	 * Returns true only when both the receiver and the sender accept the new state; a missing
	 * sender or receiver counts as success.
	 */
	public synchronized boolean setAudioMode(int _mode) {
		log.dbg("setMode=" + _mode, "DAM");

		boolean rcv_ret = true;
		boolean send_ret = true;
		// The previous mode must be saved before mode is overwritten, because RtpReceiver.activate
		// reads both fields during the receiver.activate call below.
		prevAudioMode = mode;
		mode = _mode;
		boolean actSend = false;
		boolean actRecv = false;

		switch (mode) {
		case INACTIVE:
			actSend = false;
			actRecv = false;
			break;
		case SENDONLY:
			actSend = true;
			actRecv = false;
			break;
		case RECVONLY:
			actSend = false;
			actRecv = true;			
			break;
		case SENDRECV:
			actSend = true;
			actRecv = true;
			break;
		// An unknown mode value leaves sending and receiving both off.
		default:
			break;
		}

		// Mute overrides the direction, so SENDRECV while muted only receives.
		if(getCurrentMute())
			actSend = false;

		if (receiver != null) {
			// The speaker routing is refreshed before playback is switched on or off.
			updateCurrentSpeaker();
			rcv_ret = receiver.activate(actRecv);
		}

		if (sender != null) {
			send_ret = sender.setActivate(actSend);
		}

		log.dbg("setMode() is done! rcv_ret=" + rcv_ret + ", send_ret=" + send_ret, "DAM");
		return rcv_ret && send_ret;
	}

	protected abstract boolean getCurrentMute();

	/**
	 * Acts on the sender alone: unmuting reactivates it whatever the current mode, whereas
	 * setAudioMode applies mode and mute together. With no sender the call does nothing and
	 * reports true.
	 */
	public boolean setMute(boolean flag) {
		boolean ret = true;
		if (sender != null) {
			log.dbg2("AM", "setMute " + flag);
			ret = sender.setActivate(!flag);
		}
		return ret;
	}

	public abstract void playClip(int tone, boolean loop);

	public abstract void stopClip(int id);

	public synchronized void ringback(boolean flag) {
		// do nothing
	}

	public abstract boolean needToMonitorCall();

	/**
	 * True from the time a sender or receiver exists until stopAudio clears both fields.
	 */
	public boolean isBusy() {
		return (sender != null || receiver != null ? true : false);
	}

	public boolean isInRecvMode() {
		return (audio_output != null ? audio_output.isInRecvMode() : false);
	}

	public void setAudioActive(boolean audioActive) {
		this.audioActive = audioActive;
	}

	public boolean isAudioActive() {
		return audioActive;
	}

	/**
	 * Returns null in this class even while the receiver field is set.
	 */
	public RtpReceiver getReceiver() { 
		return null;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	public Log getLog() {
		return log;
	}

	public abstract AudioOutputInterface buildTEAudioOutput();

	public abstract void endCall();

	/**
	 * A null log falls back to Log.sip, so log is always usable once construction ends.
	 */
	protected PhoneAudioManager(Log _log) {
		if (_log == null) {
			log = Log.sip;
		} else {
			log = _log;
		}
	}

	protected PhoneAudioManager() {
		this(null);
	}

	public abstract void updateCurrentSpeaker();

}
