/*
 * Thread that reads RTP packets from a UDP socket and feeds them to a jitter buffer that plays
 * through the audio output. PhoneAudioManager.setAudioMode calls activate to start or pause
 * playback. activate(false) and halt both send a 4-byte datagram to the socket's own local
 * address, which wakes run() from its blocking receive so it notices the changed flags. halt then
 * waits on haltQueue until run() posts a token after leaving its loop. A coverage timer calls
 * manager.endCall once no packet has arrived for MAX_PC_RCV_RTP_DELAY_TIME ms. locker guards the
 * shared flags and the handling of each packet.
 */
package com.symbol.wsm.android.audio;

import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.TETimerExpiry;
import com.symbol.wsm.android.transport.RtpPacket;
import com.symbol.wsm.android.transport.RtpSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RtpReceiver extends Thread {
	LockerHelper locker = new LockerHelper();
	/**
	 * run() posts one token here when it exits its loop, and halt() blocks until that token
	 * arrives.
	 */
	LinkedBlockingQueue<Integer> haltQueue = new LinkedBlockingQueue<Integer>();


	JitterBuffer jitter = null;
	AudioOutputInterface audio_output = null;

	RtpSocket rtp_socket = null;
	private boolean _running = false;
	private boolean _playing = false;
	/**
	 * Starts true, is cleared by activate(true), and is set back by run() once output has drained
	 * and paused; activate(false) polls it.
	 */
	private boolean paused = true;
	/**
	 * A timeout of Integer.MAX_VALUE ms, so a receive effectively blocks until a packet arrives.
	 */
	public static final int SO_TIMEOUT = Integer.MAX_VALUE;
	String localip = "127.0.0.1";
	private String remIp = "";
	Log log;
	PhoneAudioManager manager = null;
	boolean teMode = false;
	DatagramPacket rtpProxyControlMsg = null;
	private long latestRTPTimestamp = 0;
	byte[] rtpProxyHeaderArr = "RTPPROXY".getBytes();

	public RtpReceiver(AudioOutputInterface audio_output,
			DatagramSocket socket, boolean te_mode,
			PhoneAudioManager manager, Log log) {
		this.log = log;
		teMode = te_mode;

		this.audio_output = audio_output;
		this.manager = manager;
		_playing = false;
		this.paused = true;

		// With a null socket, rtp_socket stays null and run() returns at once.
		if(socket != null)
			rtp_socket = new RtpSocket(socket);

		// One BUFFER_SIZE byte array backs both rtp_packet and datagram, and each receive reuses
		// it.
		buffer = new byte[BUFFER_SIZE];
		rtp_packet = new RtpPacket(buffer, 0);
		datagram = new DatagramPacket(rtp_packet.getPacket(), rtp_packet.getPacket().length);

		jitter = new JitterBuffer(WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.pcJitterSize), 
				this.audio_output, false, log);

		callCoverageTimer = null;
	}

	private void setRunning(boolean flag) {
		locker.lock();
		_running = flag;
		locker.unlock();
	}

	private boolean isRunning() {
		return _running;
	}

	private void setPlaying(boolean flag) {
		locker.lock();
		_playing = flag;
		locker.unlock();
	}	

	public void setLocalIp(String ip) {
		this.localip = ip;
	}

	public boolean activate(boolean flag) {
		log.dbg("activate flag=" + flag, "RTPR");

		boolean ret = true;

		if (flag) {

			audio_output.setTeMode(teMode);
			audio_output.play();

			paused = false;

			setPlaying(true);

			// The jitter buffer is emptied only on the change from INACTIVE to RECVONLY, so stale
			// audio is not played.
			if (manager.prevAudioMode == PhoneAudioManager.INACTIVE &&
					manager.mode == PhoneAudioManager.RECVONLY) {
				jitter.flushAndReset();
			}

			// A second activation replaces the running timer rather than leaving it to fire.
			if (callCoverageTimer != null)
				callCoverageTimer.cancel();
			callCoverageTimer = new Timer();
			callCoverageTimer.schedule(new callCoverageTimerTask(), MAX_PC_RCV_RTP_DELAY_TIME);

		} else {
			if(callCoverageTimer != null) { 
				callCoverageTimer.cancel();
				callCoverageTimer.purge();
				callCoverageTimer = null;
				log.dbg("callCoverageTimer deleted." +flag, "RTPR");
			}

			setPlaying(false);

			// Wakes run() from its blocking receive so it sees _playing turned off and pauses the
			// output.
			if (rtp_socket != null && rtp_socket.getDatagramSocket() != null) {
				try {
					DatagramPacket tmpd = new DatagramPacket(new byte[4],
							4, rtp_socket.getDatagramSocket().getLocalAddress(),
							rtp_socket.getDatagramSocket().getLocalPort());
					rtp_socket.getDatagramSocket().send(tmpd);
				} catch (Exception e) {
						Log.te.pe(e);
                        log.err("Exception : pause failed to send", "RTPR");
                }
			}

			// Waits up to 14 × 50 ms = 700 ms for run() to set paused, then returns true either
			// way.
			int cnt = 0;

			while (paused == false && cnt < 14) {
				cnt++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					log.wrn("activate() exception " + e.toString(), "RTPR");
				}
			}
		}

		log.dbg("Activate done.", "RTPR");
		return ret;
	}

	/**
	 * Apart from stopping the coverage timer, does nothing unless running. Stale tokens are
	 * cleared first so only this loop exit ends the wait; the socket is closed only after run()
	 * has left its loop.
	 */
	public void halt() {
		log.dbg("halt", "RTPR");

		// A receiver halted while still active must not end the call later from its timer.
		if (callCoverageTimer != null) {
			callCoverageTimer.cancel();
			callCoverageTimer = null;
		}

		if (isRunning()) {
			haltQueue.clear();
			setPlaying(false);
			setRunning(false);

			if (rtp_socket != null && rtp_socket.getDatagramSocket() != null) {
				DatagramPacket tmpd = new DatagramPacket(new byte[4],
						4, rtp_socket.getDatagramSocket().getLocalAddress(),
						rtp_socket.getDatagramSocket().getLocalPort());
				try {
					rtp_socket.getDatagramSocket().send(tmpd);
				} catch (Exception e) {
						Log.te.pe(e);
                        log.err("Exception : halt failed to send", "RTPR");
                }
			}
			try {
				// Blocks with no practical limit until run() offers its exit token; the datagram
				// sent above makes sure run() gets past receive.
				haltQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log.wrn("haltQueue->" + e.toString(), "RTPR");
			}

			if (rtp_socket != null) {
				rtp_socket.close();
				rtp_socket = null;
			}
			log.dbg("halt done and set rtp_socket to null", "RTPR");
		}
	}

	public void clearRtpSocket() {
		int i = 0;

		if (!isRunning() || rtp_socket == null) return;

		if (rtp_socket.getDatagramSocket().isClosed()) return;

		// With a 1 ms timeout, up to 50 waiting packets are read and thrown away. An exception
		// from receive ends the loop through the catch, so i counts the iterations that were
		// reached.
		try {
			rtp_socket.getDatagramSocket().setSoTimeout(1);

			for (i=0; i<50; i++) {
				if(isRunning())
				{
					rtp_socket.receive(datagram, rtp_packet);
				}
				else
				{
					break;
				}
				log.dbg("clearRtpSocket len=" + datagram.getLength(), "RTPR");
				
				// A leading "RTPPROXY" marks the reply to a control message, so the pending
				// message is dropped.
				if(checkByteArrayIsRtpProxy(datagram.getData())) {
					//there is a "RTPPROXY" received.
					log.dbg("Recved response rtpProxyControlMsg !", "RTPR");
					rtpProxyControlMsg = null;
				}
			}
		} catch (Exception e) {
			log.err("Clear RTP socket exception " + e.toString(), "RTPR");
		}

		log.inf("Clear socket dropped rpt packets = " + i, "RTPR");
		
		if(!isRunning() || rtp_socket == null) return;

		if(rtp_socket.getDatagramSocket().isClosed()) return;

		// Restores the blocking timeout that run() relies on.
		try {
			rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
		} catch (SocketException e) {
			log.err("Failed to set socket timeout", "RTPR");
			Log.te.pe(e);
			e.printStackTrace();    
		}
	}

	/**
	 * Compares only the first eight bytes, so arr must be at least that long; the shared 4096-byte
	 * buffer always is.
	 */
	private boolean checkByteArrayIsRtpProxy(byte[] arr) {
		for (int i = 0; i < rtpProxyHeaderArr.length; i++) {
			if(arr[i] != rtpProxyHeaderArr[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {

		log.dbg("Start RTP recv", "RTPR");

		audio_output.setHighThreadPriority(this);
		
		// run() returns here before running is set, so halt() never waits for a token that this
		// path does not post.
		if (rtp_socket == null) {
			log.err("ERROR: RTP socket is null", "RTPR");
			return;
		}

		audio_output.init();

		clearRtpSocket();

		setRunning(true);

		try {
			rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
		} catch (SocketException e) {
			_running = false;
			log.err("RtpRecv - run() " + e.toString(), "RTPR");
			return;
		}

		log.dbg("RtpRecv: ready to recv on socket ip="
				+ rtp_socket.getDatagramSocket().getLocalAddress().getHostAddress()
				+ " port=" + rtp_socket.getDatagramSocket().getLocalPort(), "RTPR");

		while (isRunning()) {
			//get the next RTP packet

			if (rtp_socket == null || rtp_packet == null) {
				setRunning(false);
				log.err("RtpRecv - rtp_socket or rtp_packet is null!", "RTPR");				
				break;
			}

			try {
				// An IOException, such as one caused by the socket being closed, ends the loop,
				// and the exit token is still posted below.
				rtp_socket.receive(datagram, rtp_packet);
			} catch (IOException e) {
				setRunning(false);
				log.err("RtpRecv - run() " + e.toString(), "RTPR");
				break;
			}

			// Holding locker across each packet makes changes from activate, halt and the timer
			// take effect only between packets.
			locker.lock();

			if (isRunning()) {

				if (rtp_packet != null) {
					// Twelve bytes is the fixed RTP header, so anything this size or shorter, such
					// as a 4-byte wake datagram, has no sequence number to log and is not played.
					if (rtp_packet.getLength() > 12) {
						log.dbg("RtpReceived (SIP)<- port=" + rtp_socket.getDatagramSocket().getLocalPort()
								+ ", length=" + rtp_packet.getLength()
								+ ", seqn=" + Integer.toString(rtp_packet.getSequenceNumber()), "RTPR");
					} else {
						log.dbg("RtpReceived (SIP)<- port=" + rtp_socket.getDatagramSocket().getLocalPort()
								+ ", length=" + rtp_packet.getLength(), "RTPR");
					}

					// Every datagram that reaches here, including the wake datagrams, restarts the
					// state machine timer and refreshes lastPktRcvdTime for the coverage check.
					TEStateMachine.getInstance().startTimer(TETimerExpiry.TETimerID.PrivateCallTimer);  // restart call coverage timer..
					lastPktRcvdTime = System.currentTimeMillis();
				}

				// if audio mode is on RecvOnly/SendRecv.
				if (_playing) {
					// if receiving non-dummy packet
					if (rtp_packet != null && rtp_packet.getLength() > 12) {
						jitter.addAndPlay(rtp_packet);
					}
				} else if (paused == false) {
					jitter.waitForAllBuffersEmpty(300);
					audio_output.pause();
					paused = true;
					jitter.showStatistics();
				}

				locker.unlock();
			} else {
				if (paused == false) {
					jitter.waitForAllBuffersEmpty(300);
					audio_output.pause();
					paused = true;
					_playing = false;
					jitter.showStatistics();
				}
				audio_output.halt();
				locker.unlock();
				break;
			}

		}

		// Releases halt(), which then closes the socket.
		haltQueue.offer(0);

		log.dbg("rtp receiver terminated", "RTPR");
		return;
	}

	public int getReceivedPacketCount() {
		return (jitter != null ? jitter.getReceivedPacket() : 0);
	}

	public int getRecoverdPacketCount() {
		return (jitter != null ? jitter.getRecoveredPacket() : 0);
	}

	public int getLostPacketCount() {
		return (jitter != null ? jitter.getLostPacket() : 0);
	}

	/**
	 * Maps a signed byte to 0 to 255; for example, -1 becomes 255.
	 */
	public static int byte2int(byte b) {
		return (b + 256) % 256;
	}

	/**
	 * Big-endian 16-bit value; for example, 0x01 and 0xFF give 511.
	 */
	public static int byte2int(byte b1, byte b2) {
		return ((byte2int(b1) << 8) + byte2int(b2));
	}

	public static final int BUFFER_SIZE = 4096;
	byte[] buffer;
	RtpPacket rtp_packet;
	DatagramPacket datagram;

	public void setRemIp(String remIp) {
		this.remIp = remIp;
	}

	public String getRemIp() {
		return remIp;
	}

	public void clearRemIp() {
		// Sets null, unlike the empty string set at construction.
		remIp = null;
	}

	public void setLatestRTPTimestamp() {
		latestRTPTimestamp = System.currentTimeMillis();
	}

	public long getLatestRTPTimestamp() {
		return latestRTPTimestamp;
	}

	public void setRtpProxyControlMsg(DatagramPacket rtpProxyControlMsg) {
		this.rtpProxyControlMsg = rtpProxyControlMsg;
	}

	private Timer callCoverageTimer;
	private long lastPktRcvdTime;
	static final long MAX_PC_RCV_RTP_DELAY_TIME = 1800; //ms
	static final int TIMER_PC_MAX_RCV_RTP_DELAY_ID = 200;

	/**
	 * Runs MAX_PC_RCV_RTP_DELAY_TIME ms after it is scheduled. If the last packet is older than
	 * that, it releases the lock and ends the call; otherwise it schedules a fresh one-shot Timer.
	 * For example, a packet 500 ms before firing renews the timer. lastPktRcvdTime starts at 0, so
	 * if no packet has ever arrived, the first firing ends the call.
	 */
	private class callCoverageTimerTask extends TimerTask {
		@Override
		public void run() {
			locker.lock();
			if (System.currentTimeMillis() - lastPktRcvdTime > MAX_PC_RCV_RTP_DELAY_TIME) {
				locker.unlock();
				log.dbg("PC callCoverageTimer fired.", "RTPR");

				manager.endCall();

			} else {
				log.dbg("PC callCoverageTimer renewed.", "RTPR");
				callCoverageTimer = new Timer();
				callCoverageTimer.schedule(new callCoverageTimerTask(), MAX_PC_RCV_RTP_DELAY_TIME);
				locker.unlock();
			}
		}
	}
}
