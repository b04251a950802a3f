/*
 * Streams captured audio as RTP over UDP on its own thread. Callers post integer signals into one
 * blocking queue, and the thread answers through a second queue of acknowledgements. setActivate
 * and halt post a start, stop or shutdown signal and then wait for the matching acknowledgement.
 * run takes the signals, and once started it re-posts a read-ready signal to itself after each
 * frame, so it keeps reading and sending until it takes a stop or shutdown. In PTT mode (the te
 * flag) each packet is built byte by byte in one shared buffer and repeats the previous frame;
 * otherwise an RtpPacket over the buffer is filled and sent through the RtpSocket. The thread must
 * be running before setActivate or halt is called, since both wait on the acknowledgement queue
 * with a timeout of Long.MAX_VALUE milliseconds.
 */
package com.symbol.wsm.android.audio;

import com.symbol.channels.TEConfiguration;
import com.symbol.service.SystemService;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.RtpPacket;
import com.symbol.wsm.android.transport.RtpSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RtpSender extends Thread
{
	// Signals to the sender thread
	static final int AUDIO_IN_START = 0;
	static final int AUDIO_IN_STOP = 1;
	static final int AUDIO_IN_SHUTDOWN = 2;
	static final int AUDIO_IN_READY_TO_READ = 3;
	
	// Acknowledgements from the sender thread
	static final int AUDIO_IN_START_ACK_OK = 20;
	static final int AUDIO_IN_START_ACK_FAIL = 21;
	
	static final int AUDIO_IN_STOP_ACK_OK = 30;
	static final int AUDIO_IN_STOP_ACK_FAIL = 31;
	
	static final int AUDIO_IN_SHUTDOWN_ACK_OK = 40;
	static final int AUDIO_IN_SHUTDOWN_ACK_FAIL = 41;

	/**
	 * Serves as the byte length of one PTT frame and as the milliseconds taken off the reported
	 * talk time.
	 */
	static final int TE_FRAME_TIME = 200;
	/**
	 * Static, so one count is shared by every instance; the constructor and each successful start
	 * reset it. Retransmitted copies are not counted.
	 */
	private static int sentPacket = 0;
	
	/**
	 * Callers post start, stop and shutdown here; run also posts READY_TO_READ here to drive its
	 * own reading.
	 */
	LinkedBlockingQueue<Integer> audioInSignalQueue = new LinkedBlockingQueue<Integer>();
	/**
	 * setActivate and halt both wait on this queue; a waiter that takes an acknowledgement it does
	 * not expect puts it back.
	 */
	LinkedBlockingQueue<Integer> audioInSignalAckQueue = new LinkedBlockingQueue<Integer>();
	
	AudioInputInterface audioInput = null;
	
	RtpSocket rtpSocket = null;
	DatagramSocket socket = null;
	int payloadType = 0;
	long frameRate = 0;
	/**
	 * Step added to the RTP timestamp per frame; the first frame after a start carries this value,
	 * so with 160 the timestamps run 160, 320, 480.
	 */
	long frameTime = 0;
	int frameSize = 0;
	boolean teFlag = false;
	InetAddress destAddr = null;
	int destPort = 0;

	long currTime;
	long prevTime;
	/**
	 * The last PTT frame sent, kept so the next packet can repeat it; null means no PTT packet has
	 * gone out since the last start.
	 */
	byte[] prevTeData = null;
	RtpPacket rtpPacket = null;
	long timeStamp = 0;
	long rtpSsrc;
	/**
	 * Reset to 1000 on each start; the PTT send methods write only its low 16 bits.
	 */
	int seqn = 1000;
	
	long talkStartTime;

	Log log = Log.sip;
	
	/**
	 * Second packet over the same buffer, sent only when gcRetransmit is set in the profile.
	 */
	DatagramPacket lastPacket = null;
	
	public RtpSender(boolean te, AudioInputInterface audio_input, int payload_type, int frame_size, long frame_time, DatagramSocket src_socket, String dest_addr, int dest_port, Log _log)
	{
		teFlag = te;
		log = _log;
		
		audioInput = audio_input;
		payloadType = payload_type;
		frameSize = frame_size;
		frameTime = frame_time;
		sentPacket = 0;
		
		log.dbg("RtpStreamSender frame_rate=" + frameRate + " frame_size=" + frame_size + " frame_time=" + frameTime, "RTPS");
		try {
			// If resolving the address or building the RtpSocket throws, rtpSocket stays null and
			// run then only answers signals.
			destAddr = InetAddress.getByName(dest_addr);
			destPort = dest_port;
			
			socket = src_socket;
			rtpSocket = new RtpSocket(socket, destAddr, destPort);
			
		} catch (Exception e) {
			log.err(e.toString(), "RTPS");
		}
	}
	
	/**
	 * Posts START for true or STOP for false and blocks until run answers. Returns true only for
	 * the OK acknowledgement; a failure acknowledgement or an interrupt during the wait returns
	 * false.
	 */
	public boolean setActivate(boolean flag)
	{
		log.dbg("activate flag= " + flag, "RTPS");
		int signal = -1;

		//the flag means to start or stop audio input (mic)
		if (flag) {
			audioInSignalQueue.offer(AUDIO_IN_START);
			log.dbg(audioInSignalQueue.size() + " Size of the audioInSignalQueue queue in RTPSender SetActivate start" , "RTPS");
			
			while(signal != AUDIO_IN_START_ACK_OK && signal != AUDIO_IN_START_ACK_FAIL){
				try {
					log.dbg(audioInSignalAckQueue.size() + " Size of the audioInSignalAckQueue queue in RTPSender SetActivate Start" , "RTPS");			
					signal = audioInSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);					
					if(signal != AUDIO_IN_START_ACK_OK && signal != AUDIO_IN_START_ACK_FAIL){
						// Puts back an acknowledgement meant for another waiter and sleeps 50 ms
						// so that waiter can take it.
						audioInSignalAckQueue.offer(signal);
						Thread.sleep(50);					
					}else{
						break;
					}
				} catch (InterruptedException e) {
					signal = -1;
					log.err("setActiviate() exception " + e.toString(), "RTPS");
					break;
				}
			}
			log.dbg("Activate sender started", "RTPS");			
		}else{
			audioInSignalQueue.offer(AUDIO_IN_STOP);
			log.dbg(audioInSignalQueue.size() + " Size of the audioInSignalQueue queue in RTPSender SetActivate stop" , "RTPS");
			
			while(signal != AUDIO_IN_STOP_ACK_OK && signal != AUDIO_IN_STOP_ACK_FAIL){
				try {
					log.dbg(audioInSignalAckQueue.size() + " Size of the audioInSignalAckQueue queue in RTPSender SetActivate Stop" , "RTPS");
					signal = audioInSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					if(signal != AUDIO_IN_STOP_ACK_OK && signal != AUDIO_IN_STOP_ACK_FAIL){
						audioInSignalAckQueue.offer(signal);
						Thread.sleep(50);
					}else{
						break;
					}
				} catch (InterruptedException e) {
					signal = -1;
					log.err("setActiviate() exception " + e.toString(), "RTPS");
					break;
				}
			}
			log.dbg("Activate done! signal=" + signal, "RTPS");
		}

		if (signal == AUDIO_IN_START_ACK_OK || signal == AUDIO_IN_STOP_ACK_OK) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Signal the rtp sender to "halt" and go away.   This is done once
	 * when the audio is no longer needed at all if ever.
	 * 
	 * After this call is made, the runnable will stop and halt the audio input,
	 * acknowledge the shutdown and then it will exit.
	 */
	public boolean halt() {
		log.dbg("Halt sender", "RTPS");
		int signal = -1;

		// Drops pending start or stop signals so that the shutdown is the next signal run takes.
		audioInSignalQueue.clear();
		audioInSignalQueue.offer(AUDIO_IN_SHUTDOWN);

		while(signal != AUDIO_IN_SHUTDOWN_ACK_OK && signal != AUDIO_IN_SHUTDOWN_ACK_FAIL){
			try {
				signal = audioInSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);					
				if(signal != AUDIO_IN_SHUTDOWN_ACK_OK && signal != AUDIO_IN_SHUTDOWN_ACK_FAIL){
					audioInSignalAckQueue.offer(signal);
					Thread.sleep(50);					
				}else{
					break;
				}
			} catch (InterruptedException e) {
				// Unlike setActivate, an interrupt here is only logged and the wait goes on, so
				// halt returns only after a shutdown acknowledgement.
				log.err("halt() exception " + e.toString(), "RTPS");
			}
		}
		log.dbg("Thread is halted! signal=" + signal, "RTPS");
		return (signal == AUDIO_IN_SHUTDOWN_ACK_OK);
	}
	
	/**
	 * Builds the final packets of a PTT burst in the same 425-byte layout as sendTEdata, except
	 * that extension byte 16 is zero. run must already have read the current frame into offset
	 * 225.
	 */
	private void sendLastTE(DatagramPacket packet, int seqn, int ts, long ssrc)
	{
		byte[] rtpdata = packet.getData();

		// RTP packet header settings
		rtpdata[0]  = ((byte)0x90);
		// Byte 0 marks RTP version 2 with the extension bit. Bytes 2-3 take the low 16 bits of
		// seqn, bytes 4-7 take ts big-endian, and bytes 8-11 take the low 32 bits of ssrc.
		rtpdata[1]  = ((byte)(0x79));
		rtpdata[2]  = (byte)((seqn >> 8) & 0xFF);
		rtpdata[3]  = (byte)(seqn & 0xFF);
		rtpdata[4]  = (byte)((ts >> 24) & 0xFF);
		rtpdata[5]  = (byte)((ts & 0xFF0000) >> 16);
		rtpdata[6]  = (byte)((ts & 0xFF00) >> 8);
		rtpdata[7]  = (byte)(ts & 0xFF);
		rtpdata[8]  = (byte)((ssrc >> 24) & 0xFF);
		rtpdata[9]  = (byte)((ssrc & 0xFF0000) >> 16);
		rtpdata[10] = (byte)((ssrc & 0xFF00) >> 8);
		rtpdata[11] = (byte)(ssrc & 0xFF);
		
		// RTP packet extension settings
    	rtpdata[12] = (byte)0X00;
    	// Bytes 14-15 give an extension length of one 32-bit word, and bytes 16-19 hold that word.
    	rtpdata[13] = (byte)0X00;
    	rtpdata[14] = (byte)0X00;
    	rtpdata[15] = (byte)0X01;
    	rtpdata[16] = (byte)0X00;
    	rtpdata[17] = (byte)0X00;
    	rtpdata[18] = (byte)0X00;
    	rtpdata[19] = (byte)0X00;
    	
    	// RTP payload type settings
		rtpdata[20]  = ((byte)(0x92));
		rtpdata[21]  = ((byte)(0x64));
		rtpdata[22]  = ((byte)(0));
		rtpdata[23]  = ((byte)(0xC8));
		rtpdata[224] = ((byte)(0x12));

		// 12 header + 8 extension + 4 payload header + 200 previous frame + 1 footer + 200 current
		// frame = 425.
		packet.setLength(425);

		// Copies the stored frame into the repeat slot before saving the current one, so the
		// second final packet repeats the new frame of the first.
		if (prevTeData != null) {
			// put the previous frame into the packet
			System.arraycopy(prevTeData, 0, rtpdata, 24, TE_FRAME_TIME);
			// keep the current frame for the next packet
			System.arraycopy(rtpdata, 225, prevTeData, 0, TE_FRAME_TIME);
		}
		
		try {
			currTime = System.currentTimeMillis();
			socket.send(packet);
			// An immediate copy with the same buffer, length and destination; a failure of either
			// send is only logged.
			if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.gcRetransmit)) {
				lastPacket = new DatagramPacket(packet.getData(), packet.getLength());
				lastPacket.setAddress(packet.getAddress());
				lastPacket.setPort(packet.getPort());
				socket.send(lastPacket);
			}
			
			log.dbg("RtpSend (PTT) EOT-> len=" + packet.getLength() + ", seqn=" + Integer.toString(seqn) + ", deltaTime=" + Long.toString(currTime - prevTime), "RTPS");
			
			// Updated only after a successful send, so a logged deltaTime spans any failed sends
			// before it.
			prevTime = currTime;
		} catch (IOException e) {
			log.wrn("sendLastTE() **this exception is ok** " + e.toString(),"RTPS");
		}
	}
	
	// send a TE (PTT) frame through the socket
	private void sendTEdata(DatagramPacket packet, int seqn, int ts, long ssrc)
	{
		// Sends the PTT frame that run read into offset 225. The first packet after a start
		// carries only that frame. Each later packet carries the previous frame and then the
		// current one, so frames A, B, C go out as [A], [A+B], [B+C].
		byte[] rtpData = packet.getData();

		// RTP packet header settings
		rtpData[0]  = ((byte)0x90);
		rtpData[2]  = (byte)((seqn >> 8) & 0xFF);
		rtpData[3]  = (byte)(seqn & 0xFF);
		rtpData[4]  = (byte)((ts >> 24) & 0xFF);
		rtpData[5]  = (byte)((ts & 0xFF0000) >> 16);
		rtpData[6]  = (byte)((ts & 0xFF00) >> 8);
		rtpData[7]  = (byte)(ts & 0xFF);
		rtpData[8]  = (byte)((ssrc >> 24) & 0xFF);
		rtpData[9]  = (byte)((ssrc & 0xFF0000) >> 16);
		rtpData[10] = (byte)((ssrc & 0xFF00) >> 8);
		rtpData[11] = (byte)(ssrc & 0xFF);
		
		// RTP packet extension settings 
    	rtpData[12] = (byte)0x00;
    	rtpData[13] = (byte)0x00;
    	rtpData[14] = (byte)0x00;
    	// In packets that carry a previous frame, this byte is the only one that differs from
    	// sendLastTE's layout.
    	rtpData[15] = (byte)0x01;
    	rtpData[16] = (byte)0x01;
    	rtpData[17] = (byte)0x00;
    	rtpData[18] = (byte)0x00;
    	rtpData[19] = (byte)0x00;
    	
    	// send the previous frame if it's valid
		if (prevTeData != null) {
    		// This branch rewrites every one of the 425 bytes, so what the shorter first packet
    		// left at offsets 20-219 never reaches a later packet.
    		rtpData[1]  = ((byte)(0x79));			// marker 0, payload type 121

    		rtpData[20]  = ((byte)(0x92));			// TE payload header
    		rtpData[21]  = ((byte)(0x64));
    		rtpData[22]  = ((byte)(0));
    		rtpData[23]  = ((byte)(0xc8));			// 200 bytes
    		
			System.arraycopy(prevTeData, 0, rtpData, 24, TE_FRAME_TIME);

    		rtpData[224] = ((byte)(0x12));			// TE footer
    		
    		// Must follow the copy to offset 24; in the other order the current frame would fill
    		// both slots.
    		System.arraycopy(rtpData, 225, prevTeData, 0, TE_FRAME_TIME);

    		packet.setLength(425);				// RTP(12)+EXT(8)+HDR(4)+DATA(200)+FT(1)+DATA(200)
		} else {
    		rtpData[1]  = ((byte)(0x12));

    		// First packet: the frame is saved for the next packet, then moved to offset 20 so it
    		// follows the extension directly, with no payload header or footer.
    		prevTeData = new byte[200];
    		System.arraycopy(rtpData, 225, prevTeData, 0, TE_FRAME_TIME);
			System.arraycopy(rtpData, 225, rtpData, 20, TE_FRAME_TIME); // move data up to have shorter packet

			packet.setLength(220);				// RTP(12)+EXT(8)+DATA(200)
		}
		
		// Failures are only logged; run still counts the frame and advances seqn and timestamp.
		try {
			currTime = System.currentTimeMillis();
			socket.send(packet);
			if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.gcRetransmit)) {
				lastPacket = new DatagramPacket(packet.getData(), packet.getLength());
				lastPacket.setAddress(packet.getAddress());
				lastPacket.setPort(packet.getPort());
				socket.send(lastPacket);
			}
			
			log.dbg("RtpSend (PTT)-> length=" + packet.getLength() + ", seqn=" + Integer.toString(seqn) + ", deltaTime=" + Long.toString(currTime - prevTime), "RTPS");
			
			prevTime = currTime;
		} catch (IOException e) {
			log.wrn("sendTEdata() **this exception is ok** " + e.toString(),"RTPS");
		}		
	}

	@Override
	public void run() {
		int ret = -1;
		DatagramPacket te_packet = null;
		boolean active = false;
		boolean is_last_te_pkts_sent = false;
		int signal = 0;
		// Holds the result of the last audioInput.stop(); a stop taken while inactive is
		// acknowledged with that earlier result, which starts as true.
		boolean stop_ret = true;
		boolean shutdown_ret = true;
		
		log.dbg("Start RTP sender", "RTPS");
		
		// With no socket or no audio input nothing can be sent, and the thread only answers the
		// signals until shutdown.
		if (rtpSocket == null) {
			answerWithoutAudio();
			return;
		}
		if(audioInput == null) {
			answerWithoutAudio();
			return;
		}
    	audioInput.setHighThreadPriority(this);

		byte[] rtpData;
		if (teFlag) {		// for PTT
			// Offsets 0-224 hold headers, the repeat slot and the footer, 225-424 hold the current
			// frame, and 12 bytes are spare.
			rtpData = new byte[225 + TE_FRAME_TIME + 12];		// 425-byte TE packet plus 12 spare bytes
			te_packet = new DatagramPacket(rtpData, 425);
	        te_packet.setAddress(destAddr);
	        te_packet.setPort(destPort);
		} else {
			rtpData = new byte[frameSize + 12];
		}
		rtpPacket = new RtpPacket(rtpData, rtpData.length);
		
		//Use this datagram only for PC&SIP
		DatagramPacket datagram = new DatagramPacket(rtpData, rtpData.length);

		rtpPacket.setPayloadType(this.payloadType);
		rtpPacket.setVersion(2);
		// On the non-PTT path every packet sets the SSRC again from rtpSsrc, which each start
		// takes from the clock.
		rtpPacket.setSsrc(System.currentTimeMillis() % 100000);
		audioInput.init(teFlag);
		do{
			try {
				log.dbg(audioInSignalQueue.size() + " Size of the audioInSignalQueue queue in RTPSender", "RTPS");								
				signal = audioInSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log.err("audioInSignalQueue->" + e.toString(), "RTPS");
			}
			if (signal != AUDIO_IN_READY_TO_READ) { // Batch so only log infrequently
				log.dbg("received signal " + signal, "RTPS");
			}
			switch (signal) {
			// On success READY_TO_READ is queued before the OK acknowledgement, so reading starts
			// with no further call; seqn restarts at 1000 and the timestamp at frameTime.
			case AUDIO_IN_START:
				// start the audio input
				if (audioInput.start() == false) {
					active = false;
					// send activate fail
					audioInSignalAckQueue.offer(AUDIO_IN_START_ACK_FAIL);
				} else {
					seqn = 1000;
					timeStamp = frameTime;
					
					prevTeData = null;
					is_last_te_pkts_sent = false;
					active = true;
					sentPacket = 0;
					prevTime = System.currentTimeMillis();
					audioInSignalQueue.offer(AUDIO_IN_READY_TO_READ);
					talkStartTime = System.currentTimeMillis();
					rtpSsrc = System.currentTimeMillis();
					// send activate ok
					audioInSignalAckQueue.offer(AUDIO_IN_START_ACK_OK);
				}
				break;
				
			case AUDIO_IN_STOP:
			case AUDIO_IN_SHUTDOWN:
				// Stop and shutdown share this cleanup; when already inactive the device is
				// neither read nor stopped again.
				if (active) {
					// send the last block
					if (teFlag && !is_last_te_pkts_sent) {
						for (int i = 0; i < 2; i++) {
							// Reads two more frames and sends them as final packets; a read
							// returning zero or less skips its packet without changing seqn or the
							// count.
							if ((ret = audioInput.read(rtpData, 225, TE_FRAME_TIME)) <= 0) {
								log.wrn("Error reading from InputStream","RTPS");
								continue;
							}
							sendLastTE(te_packet, seqn, (int) timeStamp, rtpSsrc);
							seqn++;
							timeStamp += frameTime;
							sentPacket++;
						}
						is_last_te_pkts_sent = true;
					}
					if ((log.getLevel() >= Log.INF || TEStateMachine.isEnableCallStatistics()) && active) {
						if(teFlag) {
							// On the PTT path talk_time is reduced by 200 ms, so a burst 3000 ms
							// long reports 2800 ms.
							talkStartTime += TE_FRAME_TIME;
						}
						String statistics = null;
						if(TEStateMachine.isEnableCallStatistics()) {
							statistics = "<Sender Network Statistics>\nsent_pkt=" + sentPacket + "\n" + "talk_time=" + (System.currentTimeMillis() - talkStartTime) + "ms";
						} else {
							statistics = "<Sender Network Statistics>\nsent_pkt=" + sentPacket;
						}
						((SystemService)TEStateMachine.service).showToast(statistics);
						log.inf(statistics, "RTPS");
					}					
					stop_ret = audioInput.stop();
				}
				active = false;

				// send stop ack
				if (signal == AUDIO_IN_STOP) {
					if (stop_ret) {
						audioInSignalAckQueue.offer(AUDIO_IN_STOP_ACK_OK);
					} else {
						audioInSignalAckQueue.offer(AUDIO_IN_STOP_ACK_FAIL);
					}
				}
				// Shutdown also halts the audio input and drops queued signals, including
				// READY_TO_READ; its acknowledgement is sent only after the loop ends.
				if(signal == AUDIO_IN_SHUTDOWN){
					// stop audio input device
					shutdown_ret = audioInput.halt();
					audioInSignalQueue.clear();
				}
				break;
				
			case AUDIO_IN_READY_TO_READ:
				// When inactive, READY_TO_READ is dropped without being re-queued, which ends the
				// read chain after a stop.
				if (active) {
					if (teFlag) {
						// read TE_FRAME_TIME bytes until we really have that many
						if ((ret = audioInput.read(rtpData, 225, TE_FRAME_TIME)) < 0) {
							log.wrn("Error reading (GC) from InputStream","RTPS");
							break;
						}
						// A short read is dropped and retried, and seqn and timestamp advance only
						// for full frames; a 150-byte read of a 200-byte frame sends nothing.
						if (ret != TE_FRAME_TIME) {
							// do not increase seqn and timestamp
							audioInSignalQueue.offer(AUDIO_IN_READY_TO_READ);
							break;
						}

						sendTEdata(te_packet, seqn, (int) timeStamp, rtpSsrc);
						sentPacket++;
					} else {
						// read  rtpData.length - 12 bytes until we really have that many
						if ((ret = audioInput.read(rtpData, 12, rtpData.length - 12)) < 0) {
							log.wrn("Error reading (PC) from InputStream","RTPS");
							break;
						}
						if (ret != rtpData.length - 12) {
							// do not increase seqn and timestamp
							audioInSignalQueue.offer(AUDIO_IN_READY_TO_READ);
							break;
						}

						rtpPacket.setSequenceNumber(seqn);
						rtpPacket.setTimestamp(timeStamp);
						rtpPacket.setPayloadLength(ret);
						rtpPacket.setSsrc(rtpSsrc);

						try {
							currTime = System.currentTimeMillis();
							rtpSocket.send(datagram);
							log.dbg("RtpSend (SIP)-> dest=" + rtpSocket.getRemoteAddrStr() + ", len=" + rtpPacket.getLength()
									+ ", seqn=" + Integer.toString(seqn) + ", deltaTime=" + Long.toString(currTime - prevTime),"RTPS");
							prevTime = currTime;
							sentPacket++;
						} catch (IOException e) {
							log.err("Out of WiFi coverage? This exception is ok. " + e.toString(),"RTPS");
							// The next frame is still read, so sending goes on once coverage is back.
							audioInSignalQueue.offer(AUDIO_IN_READY_TO_READ);
							break;
						}
					}
					// Reached only after a full frame; a frameTime of 160 takes the timestamp from
					// 160 to 320.
					seqn++;
					timeStamp += frameTime;

					// Re-posting keeps the loop reading while active; signals from callers queue
					// behind it and are taken between frames.
					audioInSignalQueue.offer(AUDIO_IN_READY_TO_READ);
				}
				break;
			}
		}while(signal != AUDIO_IN_SHUTDOWN);	
		if(shutdown_ret == true){
			audioInSignalAckQueue.offer(AUDIO_IN_SHUTDOWN_ACK_OK);
		}else{
			audioInSignalAckQueue.offer(AUDIO_IN_SHUTDOWN_ACK_FAIL);
		}
		log.dbg("Thread is down!",  "RTPS");
	}

	/**
	 * Answers each signal as a sender with nothing to send: a start fails, a stop and the
	 * shutdown succeed. Returns after the shutdown.
	 */
	private void answerWithoutAudio() {
		int signal = -1;
		while (signal != AUDIO_IN_SHUTDOWN) {
			try {
				signal = audioInSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log.err("audioInSignalQueue->" + e.toString(), "RTPS");
				// An interrupt skips to the next poll, so only a shutdown ends this loop;
				// READY_TO_READ and unknown values get no answer.
				continue;
			}
			if (signal == AUDIO_IN_START) {
				audioInSignalAckQueue.offer(AUDIO_IN_START_ACK_FAIL);
			} else if (signal == AUDIO_IN_STOP) {
				audioInSignalAckQueue.offer(AUDIO_IN_STOP_ACK_OK);
			}
		}
		audioInSignalAckQueue.offer(AUDIO_IN_SHUTDOWN_ACK_OK);
	}

	/**
	 * Returns the count shared by all instances since the latest construction or successful start.
	 */
	public static int getSendPacketNumber() {
		return sentPacket;
	}
}
