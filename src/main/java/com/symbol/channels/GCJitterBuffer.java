/*
 * Receives group-call RTP packets, checks their payload length, detects end-of-transmission (EOT)
 * markers, and passes playable packets to the inherited jitter buffer for playout through a TE
 * audio output. Every addPackets call restarts a 2000 ms timer. If no packet arrives before it
 * expires, stopPlay ends the call as TIMEDOUT. Two distinct back-to-back EOT packets end the call
 * as NORMAL. write sends audio to the output only while playout is allowed and the client is not
 * muted. stopPlay releases the output and reports the end to the owning TEChannel through
 * endGCRecieve.
 */
package com.symbol.channels;

import com.symbol.sip.generic.SWTPInfo;
import com.symbol.wsm.android.audio.AudioOutputInterface;
import com.symbol.wsm.android.audio.JitterBuffer;
import com.symbol.wsm.android.audio.PhoneAudioHelper;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.TETimer;
import com.symbol.wsm.android.tools.TETimerExpiry;
import com.symbol.wsm.android.transport.RtpPacket;

public class GCJitterBuffer extends JitterBuffer {

	private AudioOutputInterface ao = null;

	/**
	 * Stays false until setAllowPlayout(true), and stopPlay resets it to false; while it is false,
	 * write discards audio but still reports success.
	 */
	private boolean allowPlayout = false;

	private PhoneAudioHelper audioHelper = PhoneAudioHelper.getInstance();

	private TETimer timer = null;

	/**
	 * Counts consecutive EOT packets with distinct sequence numbers; any other packet, or any
	 * rejected packet, resets it to 0.
	 */
	private int numberOfEOT = 0;

	private TEChannel channel = null;

	/**
	 * Milliseconds without a packet before the call is ended as TIMEDOUT.
	 */
	final int packetDelayTimeout = 2000;

	/**
	 * Fires only if no addPackets call restarted the timer within packetDelayTimeout.
	 */
	TETimerExpiry eotExpireHandler = new TETimerExpiry() {
		@Override
		public void onTimerExpiry(TETimerExpiry.TETimerID id) {
			Log.te.dbg2(Log.Module.CHL.name(), "Packet receiver timer expired for "+channel.getId()+". Hence terminating the call");
			stopPlay(CDR.CDREndCallMode.TIMEDOUT);
		}
	};

	/**
	 * Sequence number of the last EOT seen, or -1 before any; repeated copies of the same EOT are
	 * counted once.
	 */
	int previousEOTSequence = -1;


	public int getNumberOfEOT() {
		return numberOfEOT;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(timer != null){
			timer.stopTimer();
		}
		timer = null;
	}
	/**
	 * Returns true only when the packet passed every check and addAndPlay accepted it; TEChannel
	 * uses that result to decide whether to announce an incoming call.
	 */
	public boolean addPackets(byte[] data, int len) {
		boolean statusOK = true;
		// The timer is restarted before any check, so even rejected packets keep the call from
		// timing out.
		if(timer != null){
			timer.stopTimer();	
		}
		else{
			timer = new TETimer(null);
		}		
		timer.scheduleTimer(packetDelayTimeout, eotExpireHandler);

		// Audio held in a non-TE, non-inactive mode rejects the packet; the EOT branch is then
		// skipped and the else branch clears numberOfEOT.
		if (audioHelper.getAudioManager().isAudioActive()) {
			if(audioHelper.getAudioManager().isTeMode() == false && 
					audioHelper.getAudioManager().getMode() != PhoneAudioManager.INACTIVE){
				Log.te.dbg("onNewData audio is busy", Log.Module.PAH.name());
				statusOK = false;
			}			
		}
		// The packet keeps its own copy of the first len bytes; a len larger than data makes
		// arraycopy throw.
		RtpPacket rtp_packet = new RtpPacket(new byte[len], len);
		System.arraycopy(data, 0, rtp_packet.getPacket(), 0, len);
		rtp_packet.setLength(len);

		Log.te.dbg("RtpReceived (PTT)<- length="            +
				Integer.toString(rtp_packet.getLength())+", "+
				"seqn="   +rtp_packet.getSequenceNumber(), Log.Module.PAH.name());

		/*
		 * Check length of the packet.
		 */

		if (statusOK && ((rtp_packet.getPayloadLength () != SWTPInfo.SWTP_PACKET_LENGTH_0) &&
				(rtp_packet.getPayloadLength () != SWTPInfo.SWTP_PACKET_LENGTH))) {
			statusOK= false;
		}

		/*
		 * Check for EOT
		 */
		if (statusOK && ((rtp_packet.getPacket()[0] == (byte) 0x90) && (rtp_packet.getPacket()[16] == 0))) {
			if(previousEOTSequence != rtp_packet.getSequenceNumber()){
				numberOfEOT++;
				Log.te.dbg("Last packet. cnt="+numberOfEOT + 
						" seqn="+rtp_packet.getSequenceNumber(),Log.Module.PAH.name());
				if(numberOfEOT > 1){
					Log.te.dbg("Ignore EOT. cnt="+numberOfEOT,Log.Module.PAH.name());
					timer.stopTimer();
					stopPlay(CDR.CDREndCallMode.NORMAL);
				} 
				/*
				 * Do not play this packet
				 */
				statusOK = false;
			}
			// Recorded whether or not this EOT was counted, so a resent copy is not counted twice.
			previousEOTSequence = rtp_packet.getSequenceNumber();
		} else {
			numberOfEOT =0;
		}

		if(statusOK){
			return addAndPlay(rtp_packet);
		}

		return false;
	}

	/**
	 * Builds the TE audio output and installs it in the base class; the timer is created here so
	 * addPackets restarts it rather than creating one.
	 */
	public GCJitterBuffer(int _maxQueueSize, boolean _teMode, 
			TEChannel channel) {
		super(_maxQueueSize, null, _teMode, Log.te);
		ao = PhoneAudioHelper.getInstance().getAudioManager().buildTEAudioOutput();
		this.setAudioOutput(ao);
		this.channel = channel;
		timer = new TETimer(null);
	}

	/**
	 * Drains the queue in arrival order, handing each packet to extractAndPlay.
	 */
	private void playall(){
		RtpPacket pkt;
		while(queue.size() > 0){
			pkt = queue.poll();
			this.extractAndPlay(pkt);
		}
	}

	/**
	 * Returns true even when muted or playout is blocked, so that audio counts as consumed;
	 * returns false only when there is no output or the write throws.
	 */
	@Override
	protected boolean write(byte[] buf, int off, int size) {
		boolean retval = false;
		if(ao!=null){				
			try{
				if(!TEStateMachine.isClientMuted() && allowPlayout){
					ao.write(buf, off, size);
					Log.te.dbg2(Log.Module.CHL.name()," Playing on speaker for channel:  "+ 	channel.getId()+" for packet sequence " +
							lastSentSeq + ", "+" allowPlayout : "+ allowPlayout + ", ClientMuted : " +TEStateMachine.isClientMuted()+" " + " off:"+off+" len:"+size);
				}
				retval = true;
			}catch (Exception e) {
				Log.te.err("Exception in ao.write"+e.toString(), "GCJ");
			}
		}
		return retval;			
	}

	/**
	 * Does nothing once stopPlay has cleared ao.
	 */
	public void play() {		
		if(ao != null){
			this.setAudioOutput(ao);
			ao.setTeMode(true);
			ao.play();
		}
	}

	public void setAllowPlayout(boolean allowPlayout) {
		this.allowPlayout = allowPlayout;
	}

	@Override
	public String toString() {
		return "GCJitterBuffer [allowPlayout=" + allowPlayout
				+ ", numberOfEOT=" + numberOfEOT
				+ ", packetDelayTimeout=" + packetDelayTimeout
				+ ", previousEOTSequence=" + previousEOTSequence + " ["+super.toString()+"] ]";
	}

	/**
	 * The output is halted and released only when playout was allowed and the state is not
	 * PC_RECEIVING; otherwise ao stays attached. Playout is always blocked, both timers are
	 * stopped, and the channel's endGCRecieve then logs the CDR and drops this buffer.
	 */
	public void stopPlay(CDR.CDREndCallMode mode) {
		if(TEStateMachine.getCurrentState() != TEState.PC_RECEIVING && allowPlayout){
			if(ao != null){
				ao.setTeMode(false);
				ao.halt();
			}
			ao = null;
			this.setAudioOutput(null);
		}
		this.allowPlayout = false;
		if(timer != null){
			timer.stopTimer();
		}
		super.stopTimer();
		this.channel.endGCRecieve(mode);

	}
}
