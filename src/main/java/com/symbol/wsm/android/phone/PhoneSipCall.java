/*
 * Wraps a SipCall with the display and timing data for one call: contact, creation and start
 * times, duration, DTMF digits, park status and slot index. Descriptions use the contact when one
 * is set, and otherwise the SipCall's peer name and number. State labels and end or active checks
 * are delegated to the SipCall. A null SipCall is handled by the peer, end-state and label getters
 * but not by isCallAccepted, isCallStarted or isCallActive.
 */
package com.symbol.wsm.android.phone;

import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.tools.Log;

import java.text.DateFormat;
import java.util.Date;

public class PhoneSipCall {

	private SipCall sipCall;
	private Contact contact = null;
	private boolean beingTerminated = false;
	private boolean originatedRemotely = false;
	/**
	 * Set only through setCallStartTime; zero means it has not been set yet.
	 */
	private long elapsedTime = 0;
	private long createTime = 0;
	/**
	 * Wall-clock millis of the first setCallStartTime call; while it is zero, descriptions show
	 * createTime instead.
	 */
	private long startTime = 0;
	private long duration = 0;
	private String parkStatus = null;
	private String id;		// local id
	private StringBuffer dtmf = new StringBuffer();
	/**
	 * -1 until setSlotIdx assigns a slot.
	 */
	private int slotIdx = -1;
	private SipCall transferFromCall = null;
	
	/**
	 * @param _sipCall SipCall
	 * @param originatedRemotely whether the call was initiated by the peer
	 */
	public PhoneSipCall (SipCall _sipCall, boolean originatedRemotely) {
		this.originatedRemotely = originatedRemotely;
		setCall(_sipCall);
		this.createTime = System.currentTimeMillis();
		// Reads the clock separately from createTime, so the two can differ slightly, and two
		// calls created in the same millisecond get equal ids.
		this.id = String.valueOf(System.currentTimeMillis());
	}
	
	public void setTransferFromCall(SipCall sc) { 
		this.transferFromCall = sc;
	}
	public SipCall getTransferFromCall() {
		return this.transferFromCall;
	}
	
	public boolean isOriginatedRemotely() {
		return originatedRemotely;
	}

	public String getId () {
		return id;
	}

	public String getPeerNumber () {
		return sipCall == null ? "" : sipCall.otherPartyNumber();
	}

  public String getPeerName () {
    return sipCall == null ? "" : sipCall.otherPartyDisplayName();
  }

	/**
	 * With html, the text is wrapped in html tags and lines are split by <br>, otherwise by a
	 * newline. For example, a contact named Ann with label Work and number 100 gives "Ann\nWork :
	 * 100" in plain mode.
	 */
	public String getContactDesc (boolean html) {	
		String localString = "";
		
		if (html)
			localString += "<html>";
		
		if (contact != null) {
			localString +=
				((contact.name != null && contact.name.length() != 0)
				? (contact.name + (html ? "<br>" : "\n"))
				: "")
				+ ((contact.numberLabel != null && contact.numberLabel.length() != 0)
					? (contact.numberLabel + " : ")
					: "")
				+ contact.phoneNumber;
		} else {
		  // With no contact and no peer name, the number is followed by a trailing line break;
		  // with a peer name, the line break sits between the name and the number.
		  if (this.getPeerName().length() == 0) {
	      localString += this.getPeerNumber();
	      localString += (html ? "<br>" : "\n");
		  } else {
          localString += this.getPeerName();
          localString += (html ? "<br>" : "\n");
          localString += this.getPeerNumber();
		  } 
    } 
		if (html) {
			localString += "</html>";
		}

		return localString;
	}

	public String getCallStateDescription () {
		String localString = this.getContactDesc(false);

		// Uses the start time once the call has started, otherwise the creation time.
		long connectTime = this.createTime;
		if (this.startTime > 0)
			connectTime = this.startTime;

		// Formats with the default locale's short time style.
		localString += "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(connectTime));

		if (isCallEnded()) {
			// Duration is in millis and integer division truncates, so 2500 shows as [2 sec].
			localString += " [" + this.duration / 1000 + " sec]";
		}

		return localString + " " + getCallStateLabel();
	}

	public boolean isCallEnded() {
		return sipCall == null ? false : sipCall.isCallEnded();
	}

  public boolean isCallAccepted() {
    return sipCall.isCallAccepted();
  }

	public boolean isCallStarted() {
	  Log.sip.dbg("isCallStarted a="+sipCall.isCallActive() + " h="+sipCall.isCallSuspended());
		// A suspended call also counts as started.
		return sipCall.isCallActive()
			|| sipCall.isCallSuspended();
	}

	public boolean isCallActive() {
		return sipCall.isCallActive();
	}

	/**
	 * Takes a SipCall directly; a null argument throws NullPointerException.
	 */
	public static boolean isCallEnded(SipCall sipCall) {
		return sipCall.isCallEnded();
	}

	public void setCall(SipCall _sipCall) {
		this.sipCall = _sipCall;
	}

	public SipCall getCall() {
		return this.sipCall;
	}

	public void setCallStartTime(long _elapsedTime) {
	  Log.sip.dbg("PC: setCallStartTime " + _elapsedTime);
		// Only the first call records the start time, so later calls keep the original value.
		if (this.startTime == 0)
			this.startTime = System.currentTimeMillis();
			
    // Elapsed time is also set once; passing 0 leaves it at zero, so a later call can still fill
    // it.
    if (this.getElapsedTime() == 0)
      this.setElapsedTime(_elapsedTime);
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setBeingTerminated(boolean beingTerminated) {
		this.beingTerminated = beingTerminated;
	}

	public boolean isBeingTerminated() {
		return beingTerminated;
	}

	public void setContact(Contact _contact) {
		this.contact = _contact;
	}

	public Contact getContact() {
		return this.contact;
	}

	public void setCallDuration(long _duration) {
		this.duration = _duration;
	}

	public long getDuration() {
		return this.duration;
	}

	private void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public long getElapsedTime() {
		return this.elapsedTime;
	}

	public void setParkStatus(String _parkStatus) {
		this.parkStatus = _parkStatus;
	}

	public String getParkStatus() {
		return this.parkStatus;
	}

	public void setSlotIdx(int _idx) {
		this.slotIdx = _idx;
	}

	public int getSlotIdx() {
		return this.slotIdx;
	}

	public String getCallStateLabel() {
		// With no SipCall yet, the call is labelled "Dialing".
		return sipCall == null ? "Dialing" : sipCall.statusString();
	}

  public String getCallDetailedStateLabel() {
    return sipCall == null ? "" : sipCall.detailedStatusString();
  }

	public void addDtmf(char ch) {
		// Digits build up in press order; nothing in this class clears them.
		dtmf.append(ch);
	}

	public String getDtmfSequence() {
		return dtmf.toString();
	}

}
