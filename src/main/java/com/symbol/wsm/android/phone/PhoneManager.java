/*
 * Coordinates the phone layer for the UI. initPhone checks for a profile and sets flags for which
 * services start, with SIP always on, PTT always off and TE chosen by the caller. The mobile*
 * methods park and restore the audio mode around cellular calls, sharing prev_am_mode, where -1
 * means nothing is saved. The TEAgentListener callbacks forward each event unchanged to the
 * PhoneManagerInterface.
 */
package com.symbol.wsm.android.phone;

import com.symbol.service.WPhone;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.exception.ExceptionBusy;
import com.symbol.wsm.android.exception.ExceptionNoAgent;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.te.ua.TEAgentListener;
import com.symbol.wsm.android.tools.Log;

public class PhoneManager implements TEAgentListener {

    String oap_transport = "TLS";
    
    boolean startPTT;
    boolean startSIP;
    boolean startTE;
    PhoneManagerInterface ui;
    Log pttLog;
    Log teLog;
	Log oapLog;
	Log sipLog;
    /**
     * Audio mode saved by mobileRinging for mobileIdle to restore; -1 means nothing is pending.
     */
    private int prev_am_mode = -1;
    PhoneAudioManager audioManager;

    /**
     * Service and call state codes run from 100 to 109.
     */
    public final static int NOSERVICE = 100;
    public final static int CONNECTED = 101;
    public final static int REGISTERED = 102;
    public final static int CALL_INITIATED_REMOTELY = 103;
    public final static int CALL_INITIATED_LOCALY = 104;
    public final static int CALL_RINGING = 106;
    public final static int CALL_STARTED = 107;
    public final static int CALL_INCALL = 108;
    public final static int CALL_ENDED = 109;
    

  public PhoneManager(PhoneManagerInterface _ui, PhoneAudioManager audioManager,
      Log oapLog, Log sipLog, Log pttLog, Log teLog) {
    this.sipLog = sipLog;
    this.pttLog = pttLog;
    this.teLog = teLog;
    this.oapLog = oapLog;
    ui = _ui;
    this.audioManager = audioManager;
  }
  
  public void initPhone(boolean tephone) {
    
    sipLog.dbg("initPhone teService=" + tephone);

    halt();
    
    // With no profile, the method returns before touching the start flags, so they keep their
    // previous values.
    if (WPhone.getProfile() == null) {
      Log.sip.err("initPhone: profile is null !!!");
      return ;
    }
    
    startSIP = true;
    startTE = tephone;
    startPTT = false;

    // The try covers only logging and a status update; any exception becomes an "Initialization
    // failed" status on the UI instead of propagating.
    if (startTE) {
      try {
        //--------- PTT Phone (TE)
          teLog.inf("Create PTT Agent... ip="+WPhone.getProfile().getStr("sip_lochost"), "TEA");
          ui.teUpdateStatus("Initializing ...");
          
      } catch (Exception e) {
        teLog.println("Failed to initialize PTT Agent..."+e, Log.ERR);
        ui.teUpdateStatus("Initialization failed");
      }
    }
  }
  
  public void halt() {
  }

  public boolean isPhoneIdle() {
    return true;
  }

  /**
   * Returning normally means a TE call may go ahead; throws ExceptionBusy when the UI reports the
   * mobile side as not idle.
   */
  public void canMakeTeCall() throws ExceptionNoAgent, ExceptionBusy {
    if ( !ui.isMobileIdle() ) {
      throw new ExceptionBusy("Phone is busy in mobile call");
    }
      
  }

  /**
   * Same check as canMakeTeCall, but reported as a boolean instead of an exception.
   */
  public boolean canTeRecvCall() {
    return ui.isMobileIdle();
  }

  public void mobileRinging() {
      sipLog.dbg("mobileIsRinging", "PM");
      // Audio is parked only when it is busy; otherwise prev_am_mode stays -1, and mobileIdle
      // later restores nothing.
      if ( audioManager.isBusy() ) {
      // remember the current mode so mobileIdle() can restore it
      prev_am_mode = audioManager.getMode();
      audioManager.setAudioMode(PhoneAudioManager.INACTIVE);
      }
  }

  public void mobileIdle() {
    sipLog.dbg("mobileIsIdle", "PM");
    // Restores only when a mode was saved and audio is still active; resetting to -1 prevents a
    // second restore on a repeated idle event.
    if ( prev_am_mode != -1  && audioManager.isAudioActive() ) {
        sipLog.dbg("mobileIsIdle reset audio", "PM");
        audioManager.setAudioMode( prev_am_mode );
        prev_am_mode = -1;
    }
  }

  public void mobileActive() {
    sipLog.dbg("mobileIsActive", "PM");
    // Drops any saved mode, so a following mobileIdle leaves the audio mode as it is.
    prev_am_mode = -1;
  }

  /**
   * Each TEAgentListener callback passes its argument straight to the UI and changes no state
   * here.
   */
  @Override
  public void onTEStatus(String status) {
    ui.teUpdateStatus(status);
  }

  @Override
  public void onTEUpdateTalkGroup() {
    ui.teUpdateTalkGroup();
  }

  @Override
  public void onTEPeerTalking(Boolean flag) {
    ui.tePeerTalking(flag);
  }

  @Override
  public void onTEPrvtCallState(SipCall scall) {
    ui.teUpdateCallState(scall);
  }

}
