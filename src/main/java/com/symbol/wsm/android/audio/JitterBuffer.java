/*
 * Reorders incoming RTP packets by sequence number and writes their audio to an
 * AudioOutputInterface, in one of two payload layouts chosen by teMode. addAndPlay filters each
 * packet through add, which handles late, duplicate, stale and overflow cases, and then calls
 * play. play writes out everything beyond maxQueueSize - 1 packets and, while packets remain,
 * schedules a one-shot timer that plays one more. Public entry points and the timer task hold
 * locker, while queue and timer access also synchronizes on the instance. lastSentSeq ties the
 * steps together: add rejects anything at or below it, and play advances it as packets are
 * written.
 */
package com.symbol.wsm.android.audio;

import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.service.SystemService;
import com.symbol.sip.generic.SWTPInfo;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.RtpPacket;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

public class JitterBuffer {
	//TIME_PER_FRAME_PC --- PTT carries 100msec audio per frame;
	//TIME_PER_FRAME_GC --- GC has streaming audio, which is not grouped into 100msec;  It is 200msec.
	static final int TIME_PER_FRAME_PC = 100;
	static final int TIME_PER_FRAME_GC = 200;
	static final int TIMER_WAKEUP_PER_PACKETS = 2;
	
	//tag to indicate what type of play is being performed
	static final int RTP_PLAY = 0;
	static final int TIMER_PLAY = 1;
	static final int CLEANUP_PLAY = 2;
	
	static final byte[] G729_SILENCE_PACKET = {120, 82, -128, -96, 0, -6, -62, 0, 7, -42, 120, 82, -128, -96, 0, -6,
			-62, 0, 7, -42};
	
	/**
	 * One-shot timer that drains the queue when no new packet arrives; play cancels it and, when
	 * packets remain, creates a fresh one.
	 */
	private Timer timer = null;
	/**
	 * Ordered by ascending sequence number, so poll and remove return the lowest sequence still
	 * waiting.
	 */
	protected PriorityQueue<RtpPacket> queue = null;
	/**
	 * Serialises addAndPlay, flushAndReset, waitForAllBuffersEmpty, setAudioOutput and the timer
	 * task; the instance monitor is taken separately around most queue and timer access.
	 */
	LockerHelper locker = new LockerHelper();
	int maxQueueSize;
	AudioOutputInterface ao;
	static Log log;
	boolean teMode;
	long timerDelay;
	/**
	 * Longest wait in ms after the last accepted packet before add refuses the next in-order
	 * packet.
	 */
	long adjacentPacketGapMax; // in millisecond

	//Statistics
	protected int receivedPacket;
	protected int lostPacket;
	protected int recoveredPacket;
	protected int totalPacketReceived;
	protected int totalPlayed;
	/**
	 * Integer.MAX_VALUE means no packet has been accepted since construction or the last
	 * flushAndReset, which makes add resync on the next packet.
	 */
	protected int lastSentSeq;
	long lastRecievedTime;

	/**
	 * Set by flushAndReset and read only for the talk_time figure in showStatistics.
	 */
	long talkStartTime;

	@Override
	public String toString() {
		return "JitterBuffer [teMode=" + teMode + ", timerDelay=" + timerDelay + ", adjacentPacketGapMax=" + adjacentPacketGapMax + ", receivedPacket=" + receivedPacket + ", lostPacket=" + lostPacket + ", recoveredPacket=" + recoveredPacket + ", totalPacketReceived=" + totalPacketReceived + ", totalPlayed=" + totalPlayed + ", lastSentSeq=" + lastSentSeq + ", lastRecievedTime=" + lastRecievedTime + "]";
	}

	public JitterBuffer(int _maxQueueSize, AudioOutputInterface _ao, boolean _teMode, Log _log) {
		maxQueueSize = _maxQueueSize;
		ao = _ao;
		teMode = _teMode;
		// With maxQueueSize 5, timerDelay is 400 ms in te mode or 200 ms otherwise, and both
		// branches of the gap limit below give 1000 ms.
		timerDelay = teMode? 2 *TIME_PER_FRAME_GC : TIME_PER_FRAME_GC;
		adjacentPacketGapMax = teMode ? maxQueueSize * TIME_PER_FRAME_GC:   TIME_PER_FRAME_PC * 2 * maxQueueSize;
		log = _log;
		receivedPacket = 0;
		lostPacket = 0;
		recoveredPacket = 0;
		totalPacketReceived = 0;
		totalPlayed = 0;
		lastSentSeq = Integer.MAX_VALUE; 
		lastRecievedTime = 0;

		synchronized (this)
		{
			// Plain numeric order on sequence numbers, so a lower number always sorts first.
			class RtpComparator implements Comparator<RtpPacket>
			{
				@Override
				public int compare(RtpPacket p1, RtpPacket  p2)
				{
					return (p1.getSequenceNumber() < p2.getSequenceNumber() ? -1 : (p1.getSequenceNumber() > p2.getSequenceNumber()? 1 : 0));
				}
			};
			queue = new PriorityQueue<RtpPacket>(maxQueueSize, new RtpComparator());
		}


	}

	/**
	 * Linear scan under the monitor; add uses it to reject duplicate sequence numbers.
	 */
	private boolean exist(int seq)
	{
		boolean found = false;
		synchronized (this)
		{
			for (Iterator<RtpPacket> iter = queue.iterator(); iter.hasNext();)
			{
				RtpPacket pkt = iter.next();
				if (pkt.getSequenceNumber() == seq)
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Returns true only when the packet was queued; totalPacketReceived counts every call, while
	 * receivedPacket counts only accepted packets.
	 */
	private boolean add(RtpPacket packet) {
		boolean added = false;
		totalPacketReceived++;
		//If we receive a start number out of expected range, we reset the start sequence number.
		int seq = packet.getSequenceNumber();
		// Resyncs on the first packet after construction or flush, or when seq jumps more than
		// twice maxQueueSize ahead. For example, with maxQueueSize 5, lastSentSeq 100 and seq 111,
		// the queue is cleared and lastSentSeq becomes 110.
		if (lastSentSeq == Integer.MAX_VALUE || (seq - lastSentSeq) > maxQueueSize * 2) {
			// While lastSentSeq is still Integer.MAX_VALUE, seq minus it is negative for any
			// non-negative seq, so the first packet logs no loss.
			if (seq - lastSentSeq > maxQueueSize * 2) {
				log.wrn("possible packet loss: " +  Integer.toString(seq - lastSentSeq -1), "JITTER");
			}
			log.dbg("reset start sequence number to " + seq, "JITTER");
			// Setting it to seq - 1 lets this packet pass the late check below.
			lastSentSeq = seq -1;
			lastRecievedTime = System.currentTimeMillis();
			synchronized(this) {
				queue.clear();
			}
		} 

		// Three kinds of packet are kept out of the queue: those at or below lastSentSeq,
		// duplicates, and the next in-order packet arriving more than adjacentPacketGapMax ms
		// after the last accepted one. The last case only refreshes lastRecievedTime.
		if (seq <= lastSentSeq) {
			log.wrn("add packet too late " + seq , "JITTER");
		} else if (exist(seq)) {
			log.wrn("packet exists " + seq, "JITTER");
		} else if (seq == lastSentSeq + 1 && (System.currentTimeMillis() - lastRecievedTime) > adjacentPacketGapMax)
		{
			log.wrn("max adjacent packet gap reached " + seq, "JITTER");
			lastRecievedTime = System.currentTimeMillis();
		} else {
			synchronized (this) {
				// When the queue is full, the lowest sequence is dropped, so the new packet always
				// fits.
				if (queue.size() >= maxQueueSize) {
					log.wrn("queue size reaches max. seqn=" + packet.getSequenceNumber(), "JITTER");
					queue.remove();
				}
			}

			RtpPacket new_pkt = new RtpPacket(packet);
			receivedPacket++;
			log.dbg("add to queue. seq=" + new_pkt.getSequenceNumber() + ",len=" + new_pkt.getLength(), "JITTER");
			synchronized (this) {
				queue.add(new_pkt);
			}
			printQueuePackets();
			lastRecievedTime = System.currentTimeMillis();
			added = true;
		}

		return added;
	}

	/**
	 * Lists sequence numbers in PriorityQueue iteration order, which is heap order and not
	 * necessarily sorted.
	 */
	void printQueuePackets() {
		// The queue dump is built only at log level DBG or above.
		if (Log.te.getLevel() >= Log.DBG) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Jitter Queue Contains [");
			synchronized (this) {
				for (RtpPacket packet : queue) {
					buffer.append(packet.getSequenceNumber());
					buffer.append(","); 
				}  
			}
			buffer.append("]");
			log.dbg(buffer.toString(), "JITTER");
		}
	}

	/**
	 * Returns true when the write ran without exception, and also when the client is muted and
	 * nothing is written. Returns false when ao is null or ao.write throws.
	 */
	protected boolean write(byte [] buf, int off, int size) {
		boolean written = false;
		if (ao != null) {
			try {
				if (TEStateMachine.isClientMuted() == false) {
					ao.write(buf, off, size);
				}
				written = true;
			} catch (Exception e) {
				log.err("Exceptionin ao.write" + e.toString(), "JITTER");
			}
		}

		return written;
	}

	/**
	 * In te mode, a packet whose predecessor is missing also carries that predecessor's audio. The
	 * SWTP_DATA_LENGTH bytes after its SWTP_HEADER_LENGTH header are copied to offset 213 of a
	 * same-size buffer, the offset extractAndPlay reads from, and the copy is stamped seq - 1.
	 * Returns null when there is no gap or the payload is shorter than SWTP_PACKET_LENGTH.
	 */
	private RtpPacket buildTePrevLostPacket(RtpPacket pkt)
	{
		RtpPacket  new_pkt = null;
		if (pkt != null)
		{
			int seq = pkt.getSequenceNumber();
			//Only build a new packet if it has a previous lost packet
			//We always have lastSentSeq besides for first packet.
			if ((lastSentSeq +1) < seq)
			{
				//The packet must be large enough to carry the previous frame.
				if (pkt.getPayloadLength() >= SWTPInfo.SWTP_PACKET_LENGTH)
				{
					new_pkt = new RtpPacket(pkt);
					byte[] buf = new byte[pkt.getPayloadLength()];
					System.arraycopy(pkt.getPayload(), SWTPInfo.SWTP_HEADER_LENGTH, buf, 213, SWTPInfo.SWTP_DATA_LENGTH);
					new_pkt.setPayload(buf, pkt.getPayloadLength());
					new_pkt.setSequenceNumber(seq-1);
				}
			}
		}		
		return new_pkt;
	}

	/**
	 * Plays queued packets to the audio output.
	 * RTP_PLAY: called on packet receive; keeps maxQueueSize - 1 packets queued.
	 * TIMER_PLAY: called from the timer; plays one packet.
	 * CLEANUP_PLAY: plays out everything left in the queue.
	 * @param play_type one of RTP_PLAY, TIMER_PLAY, CLEANUP_PLAY
	 * @return true if all written packets were accepted by the audio output
	 */
	private boolean play(int play_type) {
		boolean result = false;
		boolean ret = true;
		if (ao != null) {
			synchronized (this) {
				// The pending timer is cancelled first and is recreated below only if packets
				// remain.
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}

			// The result stays false when ao is null or the queue is empty.
			int q_size = queue.size();
			if (q_size != 0) {
				int num_to_keep = 0;
				// With maxQueueSize 3 and 3 queued, RTP_PLAY writes the lowest one and keeps 2.
				// TIMER_PLAY writes exactly one, and CLEANUP_PLAY leaves num_to_keep at 0 and
				// writes all.
				if (play_type == RTP_PLAY) {
					num_to_keep = maxQueueSize -1;
				} else if (play_type == TIMER_PLAY && q_size > 0) {//only when queue size >= 1 we play in timer.
					num_to_keep = q_size - 1;
				} 

				synchronized (this) {
					if (teMode) {
						// extractAndPlay may push the polled packet back after playing its
						// recovered predecessor. The loop still ends, because the next poll of
						// that packet finds no gap.
						while (queue.size() > num_to_keep) {
							RtpPacket first = queue.poll();
							if (first == null) {
								break;
							}
							printQueuePackets();
							ret = extractAndPlay(first);
							if (!ret) {
								break;
							}
						}
					} else {
						while (queue.size() > num_to_keep) {
							RtpPacket first = queue.poll();
							//for PHONE mode, we just check adjacent pkt lost. Across group lost cannot be precisely estimated.
							if (first.getSequenceNumber() - lastSentSeq > 1) {
								// With lastSentSeq 10 and seq 13, lostPacket grows by 2.
								lostPacket += (first.getSequenceNumber() - lastSentSeq -1);
								log.dbg("lostPacket=" + lostPacket, "JITTER");
							}
							lastSentSeq = first.getSequenceNumber();
							ret = write(first.getPayload(), 0, first.getPayloadLength());
							// A failed write stops the loop, and the remaining packets are left
							// for the timer.
							if (!ret) {
								break;
							}
						}
					}
				}

				//if there are still packets in queue, we set up timer.
				if (queue.size() > 0) {
					synchronized (this) {
						// Each timer fires once, after timerDelay, and runs TIMER_PLAY, which
						// writes one packet and reschedules; a stalled stream therefore drains one
						// packet per timerDelay.
						timer = new Timer();
						timer.schedule(new JitterTimerTask(), timerDelay); // the default max queue delay time
					}
				}

				result = ret;
			}
		}

		return result;
	}
	/**
	 * Runs inside play's synchronized block, which is why it touches queue directly. It plays the
	 * recovered predecessor when one is built, otherwise the packet itself, and picks the audio
	 * offset by payload length. Any other length is logged and returns false, after lastSentSeq
	 * has already advanced.
	 */
	protected boolean extractAndPlay(RtpPacket first) {
		boolean result = false;
		RtpPacket send = first;
		if (first == null) {
			result = false;
		} else {
			RtpPacket recovered = buildTePrevLostPacket(first);
			if (recovered != null) {
				send = recovered;
				//add the original packet back
				queue.add(first);
				recoveredPacket++;
				// With lastSentSeq 10 and a recovered seq 12, lostPacket grows by 2.
				lostPacket += (send.getSequenceNumber() - lastSentSeq);
				Log.te.dbg("Recovered packet seq = " + send.getSequenceNumber() + " Tota recovered packets are " + recoveredPacket + " Total lost packets are " + lostPacket, "JITTER");
			}
			//send
			lastSentSeq = send.getSequenceNumber();
			log.dbg("write to ao (PTT) seq=" + send.getSequenceNumber(), "JITTER");
			if (send.getPayloadLength() == SWTPInfo.SWTP_PACKET_LENGTH) {
				Log.te.dbg2("JITTER", "Packet Played out seq number" + send.getSequenceNumber());
				totalPlayed++;
				result = write(send.getPayload(), 213, SWTPInfo.SWTP_DATA_LENGTH);
			} else if (send.getPayloadLength() == SWTPInfo.SWTP_PACKET_LENGTH_0) {
				Log.te.dbg2("JITTER", "Packet Played out seq number" + send.getSequenceNumber());
				totalPlayed++;
				result = write(send.getPayload(), SWTPInfo.SWTP_HEADER_LENGTH_0, SWTPInfo.SWTP_DATA_LENGTH);
			} else {
				log.err("wrong rtp packet size (PTT) " + lastSentSeq, "JITTER");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns the buffer to its constructed state under locker so that add resyncs on the next
	 * packet. talkStartTime is pushed ahead by the expected buffering: with maxQueueSize 5 it lies
	 * 800 ms ahead in te mode and 600 ms otherwise.
	 */
	public void flushAndReset() {
		log.dbg("Doing flush and reset on jitter buffer. teMode =  "+teMode, "JITTER");
		locker.lock();       
		queue.clear();
		receivedPacket = 0;
		lostPacket = 0;
		recoveredPacket = 0;
		totalPacketReceived = 0;
		totalPlayed = 0;
		lastSentSeq = Integer.MAX_VALUE; 
		lastRecievedTime = 0;
		if (teMode) {
			talkStartTime = System.currentTimeMillis() + ((maxQueueSize - 1) * TIME_PER_FRAME_GC);
		} else {
			talkStartTime = System.currentTimeMillis() + ((maxQueueSize - 2) * TIME_PER_FRAME_GC);
		}
		locker.unlock();
	}

	/**
	 * Returns play's result, which is true whenever the queue is non-empty and no write failed,
	 * whether or not add queued this packet.
	 */
	public boolean addAndPlay(RtpPacket packet) {
		boolean ret = false;
		locker.lock();
		add(packet);

		ret = play (RTP_PLAY);
		locker.unlock();
		return ret;
	}

	public void setAudioOutput(AudioOutputInterface _ao) {
		locker.lock();
		ao = _ao;
		locker.unlock(); // do not call play, which may send packet over aao.
	}

	/**
	 * Blocks for up to delay_in_ms, each pass writing out the whole queue and sleeping up to 100
	 * ms, until both this queue and the output's queue are empty. With a delay of zero or less,
	 * the loop exits before any play or sleep. The timer task waits on locker meanwhile.
	 */
	public void waitForAllBuffersEmpty(long delay_in_ms) {
		locker.lock();
		long now = System.currentTimeMillis();
		long expire = now + delay_in_ms;
		if (ao != null) {
			synchronized (this) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}

			while (true) {
				if (queue.isEmpty() && ao.getAudioQueueSize() <= 0) {
					break;
				} else if (now >= expire) {
					break;
				}
				play(CLEANUP_PLAY);
				try {
					Thread.sleep(Math.min(100, delay_in_ms));
				} catch (Exception ex) {
					log.err("waitForAllBuffersEmpty() exception " + ex.toString(), "JITTER");
				}

				now = System.currentTimeMillis();
			}
		}

		locker.unlock();
	}
	
	public void showStatistics() {
		// Shown only at log level INF or above or with call statistics enabled, and only after a
		// packet was received.
		if ((log.getLevel() >= Log.INF || TEStateMachine.isEnableCallStatistics()) && receivedPacket > 0) {
			// In te mode, receivedPacket is incremented before reporting and the increment is
			// kept, so each call raises it by one.
			if(teMode) {
				receivedPacket++;
			}
			String statistics;
			if(TEStateMachine.isEnableCallStatistics()) {
			statistics = "<Receiver Network Statistics>\nreceived_pkt=" + receivedPacket + "\n" + "lost_pkt=" + lostPacket + "\n" + "recovered_pkt=" + recoveredPacket + "\n" + "talk_time=" + (System.currentTimeMillis() - talkStartTime) + "ms";
			}else{
				statistics = "<Receiver Network Statistics>\nreceived_pkt=" + receivedPacket + "\n" + "lost_pkt=" + lostPacket + "\n" + "recovered_pkt=" + recoveredPacket;
				
			}
			((SystemService)TEStateMachine.service).showToast(statistics);
			log.inf(statistics, "JITTER");
		}
	}

	/**
	 * Runs on the Timer's own thread and waits for locker, so it cannot interleave with
	 * addAndPlay; play cancels this timer before possibly scheduling the next.
	 */
	private class JitterTimerTask extends TimerTask {
		@Override
		public void run() {
			log.dbg("jitter timer got called", "JITTER");
			locker.lock();
			play(TIMER_PLAY);
			locker.unlock();
		}
	}

	public void stopTimer() {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}

	public int getReceivedPacket() {
		return receivedPacket;
	}

	public int getLostPacket() {
		return lostPacket;
	}

	public int getRecoveredPacket() {
		return recoveredPacket;
	}

	public long getLastRecievedTime() {
		return lastRecievedTime;
	}
}
