package com.symbol.wsm.android.sip.ua;

import com.symbol.sip.interfaces.UserAgentInterface;
import com.symbol.wsm.android.sip.call.SipCall;

/**
 * Receives call, message-waiting, text message and registration events, and answers state queries.
 * onCallEnded and onMWI each come in two overloads, so an implementer handles both forms. The last
 * four methods return current state rather than report an event.
 */
public interface UserAgentListener {

    /** Event: Called when new call object created */
    void onCallCreated(SipCall sipCall);

    /** Event: Called when new incoming call received */
    void onUaCallIncoming(SipCall sipCall);

    /** Event: Call Establish */
    void onCallEstablished(SipCall sipCall);

    /** Event: Call Status */
    void onCallStatusChanged(SipCall sipCall);

    /** Event: Call park failure */
    void onCallParkFailure(SipCall sipCall, String reason);

    /** Event: Call park success */
    void onCallParked(SipCall sipCall, String parkSlot);

    /** Event: Call Suspend */
    void onCallSuspended(SipCall sipCall);

    /** Event: Called when a call replaces by other call */
    void onCallReplaced(SipCall oldCall, SipCall newCall);

    /** Event: Called when a call has terminated. */
    void onCallEnded(SipCall sipCall);

    /** Event: Called when a call has terminated. Supply the callId */
    void onCallEnded(String Id);

    /** Event: Called when a call has failed to establish. */
    void onCallFailure(SipCall sipCall);

    /** Event: Called when SIP Message Waiting Indiciation Notification is received, with new message count details */
    void onMWI(int count, int countNew);

    /** Event: Called when SIP Message Waiting Indiciation Notification is received */
    void onMWI();

    /** Event: Called when message From called with given text */
    void onShowMessage(String text);

    /** Event: Called when Incoming Text Message arrives */
    void onSmsIncoming(String from, String text);

    /** Event: Called when Incoming Text Message is successfully delivered */
    void onSmsDelivered(String extra);

    /** Event: Called when Incoming Text Message Delivery is failed */
    void onSmsFailed(String reason, int category, String extra);

    /** Event: Called when a successful registration with SIP Registrar happens */
    void onUaRegistered(UserAgentInterface ua, String domain);
    
    /** Event: Called when a registration with SIP Registrar begins */
    void onUaRegistering(UserAgentInterface ua, String domain);
    
    /** Event: Called when the registration with SIP Registrar has failed */
    void onUaRegistrationFailure(UserAgentInterface uai, String domain, int code, String reason);

    /** Event: Called when FMC call dialing is requested, i.e from outside */
    void dialFMCCall(String extra);

    /**
     * Check if the Instance is in the foreground
     */
    boolean isUiReady();
    
    /*
    * Returns cellphone number of this device.
    */
    String cellPhoneNumber();
    
    /*
    * Returns true if the Group Call Button is currently pressed
    */
    boolean isGroupButtonPressed();

    /*
    * Returns true if the Private Call Button is currently pressed
    */
    boolean isPrivateButtonPressed();

}
