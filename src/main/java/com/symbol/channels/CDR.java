/*
 * Carries one call's detail record: addresses, port, channel and profile IDs, call type, direction
 * and state, start and end modes, missed reason, start and end times in milliseconds, and packet
 * counts. The constructor stamps the start time with the current clock, sets the addresses empty
 * and the missed reason to NA, and leaves the other enums null. Setters write under the object's
 * monitor, while getters read without it. CDRLoger turns a record into a CSV row, using the
 * display text that three of the enums return from toString.
 */
package com.symbol.channels;

import android.text.format.DateFormat;

public class CDR {

	/**
	 * Has no toString override, so the CSV shows GroupCall or PrivateCall.
	 */
	public enum CDRCallType {
		GroupCall, PrivateCall
	}

	/**
	 * toString returns the display text, so TRANSMIT prints as Transmit.
	 */
	public enum CDRCallDirection {
		TRANSMIT("Transmit"),
		RECEIVE ("Receive");
		
		private String value;
		CDRCallDirection(String name) {
			value = name;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Used for both the end mode and the missed reason. Some texts differ from the constant names:
	 * TIMEDOUT prints RtpTimeout and REJECTED_PEER_BUSY prints RejectedByPeer.
	 */
	public enum CDREndCallMode {
		REJECTED("Rejected"),
		PREEMPTED ("Preempted"),
		MUTED("Muted"),
		VOICE_COEX("Voice_CoEx"),
		NORMAL ("Normal"),
		TIMEDOUT("RtpTimeout"),
		NO_WIFI("No-Wifi"),
		SERVICE_DISABLED("ServiceDisabled"),
		PROFILE_CHANGED("ProfileChanged"),
		REJECTED_DEVICE_BUSY("RejectedDeviceBusy"),
		REJECTED_PEER_BUSY("RejectedByPeer"),
		TERMINATE_BY_DEVICE("TerminateByDevice"),
		TERMINATE_BY_PEER("TerminateByPeer"),
		TRANSACTION_TIMEOUT("TransactionTimeout"),
		MAX_FLOOR_TIMEOUT("MaxFloorTimeout"),
		GENERAL_ERROR("GeneralError"),
		NA("N/A");
		
		private String value;
		CDREndCallMode(String name) {
			value = name;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Printed by name and only in toString; the CSV row omits it, as it does channelID.
	 */
	public enum CDRCallState {
		STARTING, START, PAUSE, RESUME, END
	}

	public enum CDRStartCallMode {
		PLAYED ("Played"),
		MISSED("Missed");

		private String value;
		CDRStartCallMode(String name) {
			value = name;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Enum fields left null print as the word null in both toString and the CSV row, through
	 * string concatenation.
	 */
	private String sourceIP = null;
	private String destinationIP = null;
	private CDRCallType callType = null;
	private CDRCallDirection callDirection = null;
	private CDRCallState callState = null;
	private CDRStartCallMode startCallMode = null;
	private CDREndCallMode endCallMode = null;
	private CDREndCallMode missedCallReason = null;
	/**
	 * Fixed at construction; there is no setter.
	 */
	private long callID;
	private int channelID = 0;
	private int profileID = 0;
	private int port;
	private long startTime;
	/**
	 * Stays 0 until setEndTime is called, so a duration computed before then comes out negative.
	 */
	private long endTime;
	private int receivedPackets;
	private int lostPackets;
	private int recoveredPackets;

	public CDR(long callID) {
		this.callID = callID;
		this.port = 0;
		this.sourceIP = "";
		this.destinationIP = "";
		this.startTime = System.currentTimeMillis();
		this.endTime = 0;
		this.startCallMode = null;
		this.endCallMode = null;
		this.callState = null;
		this.callDirection = null;
		this.missedCallReason = CDREndCallMode.NA;
		this.receivedPackets = 0;
		this.lostPackets = 0;
		this.recoveredPackets = 0;
	}
	
	public CDREndCallMode getMissedCallReason() {
		return missedCallReason;
	}
	
	/**
	 * Each setter locks this but no getter does, so the lock only keeps setters from running at
	 * the same time.
	 */
	public void setMissedCallReason(CDREndCallMode missedCallReason) {
		synchronized(this) {
			this.missedCallReason = missedCallReason;
		}
	}

	public int getChannelID() {
		return channelID;
	}

	public void setChannelID(int channelID) {
		synchronized (this) {
			this.channelID = channelID;
		}
	}

	public int getProfileID() {
		return profileID;
	}

	public void setProfileID(int profileID) {
		synchronized (this) {
			this.profileID = profileID;
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		synchronized (this) {
			this.port = port;
		}
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		synchronized (this) {
			this.sourceIP = sourceIP;
		}
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public void setDestinationIP(String destinationIP) {
		synchronized (this) {
			this.destinationIP = destinationIP;
		}
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		synchronized (this) {
			this.endTime = endTime;
		}
	}

	public CDRCallType getCallType() {
		return callType;
	}

	public void setCallType(CDRCallType callType) {
		synchronized (this) {
			this.callType = callType;
		}
	}

	public CDRCallDirection getCallDirection() {
		return callDirection;
	}

	public void setCallDirection(CDRCallDirection callDirection) {
		synchronized (this) {
			this.callDirection = callDirection;
		}
	}

	public CDRCallState getCallState() {
		return callState;
	}

	public void setCallState(CDRCallState callState) {
		synchronized (this) {
			this.callState = callState;
		}
	}

	public long getCallID() {
		return this.callID;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getReceivedPackets() {
		return receivedPackets;
	}

	public void setReceivedPackets(int receivedPackets) {
		synchronized (this) {
			this.receivedPackets = receivedPackets;
		}
	}

	public int getLostPackets() {
		return lostPackets;
	}

	public void setLostPackets(int lostPackets) {
		synchronized (this) {
			this.lostPackets = lostPackets;
		}
	}

	public int getRecoveredPackets() {
		return recoveredPackets;
	}

	public void setRecoveredPackets(int recoveredPackets) {
		synchronized (this) {
			this.recoveredPackets = recoveredPackets;
		}
	}

	public CDRStartCallMode getStartCallMode() {
		return startCallMode;
	}

	public void setStartCallMode(CDRStartCallMode startCallMode) {
		synchronized (this) {
			this.startCallMode = startCallMode;
		}
	}

	public void setStartTime(long startTime) {
		synchronized (this) {
			this.startTime = startTime;
		}
	}

	public CDREndCallMode getEndCallMode() {
		return endCallMode;
	}

	public void setEndCallMode(CDREndCallMode endCallMode) {
		synchronized (this) {
			this.endCallMode = endCallMode;
		}
	}

	@Override
	public String toString() {
		// Uses 12-hour hh with no AM/PM marker, unlike the 24-hour HH in the CSV, so 14:05 prints
		// as 02:05. A start of 1000 and an end of 4500 give a duration of 3.5.
		CharSequence time = DateFormat.format("MM/dd/yyyy hh:mm:ss", startTime);
		return "CDR [callID=" + callID + ", channelID=" + channelID
				+ ", profileID=" + profileID + ", port="
				+ port + ", sourceIP=" + sourceIP
				+ ", destinationIP=" + destinationIP + ", receivedPackets="
				+ receivedPackets + ", lostPackets=" + lostPackets
				+ ", recoveredPackets=" + recoveredPackets + ", startTime="
				+ time + ", duration="
				+ (endTime - startTime) / 1000.0F
				+ ", callType=" + callType
				+ ", callDirection=" + callDirection
				+ ", callState=" + callState + ", startCallMode="
				+ startCallMode + ", reason="
				+ missedCallReason + ", endCallMode="
				+ endCallMode + "]";
	}
}
