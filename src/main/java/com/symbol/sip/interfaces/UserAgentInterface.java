package com.symbol.sip.interfaces;

import com.symbol.wsm.android.sip.call.SipCall;

/**
 * Call-control contract for a user agent: it places calls by phone number, and accepts, ends,
 * suspends, resumes, parks or transfers a SipCall. It also sends SMS, adds presence subscriptions
 * and reacts to wifi zone changes. It reports readiness, status and policy profile, and halts.
 */
public interface UserAgentInterface {
    void acceptCall(SipCall sipCall);

    SipCall activeCall();

    public abstract void addPresenceSubscription(String homePhoneNumber);

    void endCall(SipCall sipCall);

    public abstract void halt();

    public abstract boolean isReady();

    void makeCall(String phoneNumber);

    /**
     * A transfer target can be given as another existing SipCall here, or as a phone number in the
     * overload below.
     */
    void makeTransferCall(SipCall sipCall, SipCall xferToSipCall);

    public abstract void makeTransferCall(SipCall sipCall1, String xferToPhoneNumber);

    public abstract void parkCall(SipCall sipCall);

    public abstract String policyProfile();

    public abstract void processCurrentWifiZone(int newZoneID);

    void resumeCall(SipCall sipCall);

    void sendSms(String mdn, String msgIntent, String msgBody);

    public abstract String statusString();

    void suspendCall(SipCall sipCall);
}
