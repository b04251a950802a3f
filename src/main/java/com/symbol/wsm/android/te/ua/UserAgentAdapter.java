/*
 * Provides a do-nothing base for the user-agent, user-agent listener and TE agent listener
 * contracts, running as an RThread that logs through the shared te logger. Every method has an
 * empty body or returns a fixed value: null for strings and calls, false for most flags, and true
 * only for isPrivateButtonPressed. A subclass overrides just the callbacks or commands it needs
 * and inherits harmless defaults for the rest.
 */
package com.symbol.wsm.android.te.ua;

import com.symbol.sip.interfaces.UserAgentInterface;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.sip.ua.UserAgentListener;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.Connection;
import com.symbol.wsm.android.transport.RThread;
import com.symbol.wsm.android.transport.Transport;

import org.apache.http.HttpResponse;

public class UserAgentAdapter extends RThread implements
        UserAgentInterface, UserAgentListener, TEAgentListener {
    /**
     * The RThread base gets the shared te logger, so output from this thread lands in the same log
     * as other TE code.
     */
    public UserAgentAdapter() {
        super(Log.te);
    }

    public void addPresenceSubscription(String userInfo){};
    
    /**
     * Both status accessors return null, so code that reads them from an instance that does not
     * override them must handle null.
     */
    public String statusString(){return null;};
    public String policyProfile(){return null;};
    public void halt(){};
    /**
     * Reports not ready by default, so callers that check readiness before issuing commands will
     * hold back until a subclass says otherwise.
     */
    public boolean isReady(){return false;};
    
    /**
     * No call is ever active by default; callers get null instead of a SipCall.
     */
    public SipCall activeCall(){return null;};
    public void suspendCall(SipCall callToSuspend){};
    public void makeCall(String otherPartyPhoneNumber){};
    public void endCall(SipCall callToEnd){};
    public void acceptCall(SipCall callToAccept){};
    public void resumeCall(SipCall callToResume){};
    public void parkCall(SipCall callToPark){};
    public void makeTransferCall(SipCall fromCall, String number){};
    public void makeTransferCall(SipCall fromCall, SipCall toCall){};
    public void processCurrentWifiZone(int zone){};
    public void sendSms(String target,String messageId,String message){};
    
    public void onUaRegistering(UserAgentInterface ua, String proxyName){};
    public void onUaRegistered(UserAgentInterface ua, String proxyName){};
    public void onUaRegistrationFailure(UserAgentInterface ua, String proxyName,
            int errCode, String errMessage){};
    public void onCallEstablished(SipCall sipCall){};
    public void onCallParked(SipCall sipCall, String extension){};
    public void onCallReplaced(SipCall oldCall, SipCall newCall){};
    public void onCallParkFailure(SipCall sipCall, String errMessage){};
    public void onCallSuspended(SipCall sipCall){};
    public void onCallEnded(SipCall sipCall){};
    /**
     * This overload identifies the ended call by the other party's number rather than by a SipCall
     * object; a subclass must override both overloads to catch every end notice.
     */
    public void onCallEnded(String otherPartyNumber){};
    public void onCallFailure(SipCall sipCall){};
    public void onShowMessage(String message){};
    public boolean isUiReady(){return false;};
    public String cellPhoneNumber(){return null;};
    public void onUaCallIncoming(SipCall call){};
    public void onCallCreated(SipCall result){};
    public void onCallStatusChanged(SipCall fromCall){};

    public void onMWI(int totalNewMessages, int totalOldMessages){};
    public void onMWI(){};
    public void onSmsIncoming(String source, String smsMessage){};
    public void onSmsDelivered(String messageId){};
    public void onSmsFailed(String smsId, int statusCode, String reasonPhrase){};
    /**
     * The two button flags differ on purpose in effect: a subclass that overrides neither one
     * reports the private button as pressed and the group button as not pressed.
     */
    public boolean isPrivateButtonPressed(){return true;};
    public boolean isGroupButtonPressed(){return false;};
    
    public void dialFMCCall(String number){};


    // TE interface implementation
    public void onTEStatus(String status){};
    public void onTEUpdateTalkGroup(){};
    public void onTEPrvtCallState(SipCall currentPrivateCall){};
    public void onTEPeerTalking(Boolean flag){};

    // Transport listener

    public void resetData() {
    }

    /**
     * Incoming bytes are dropped here; only the first len bytes of data are meaningful to an
     * override.
     */
    public void onNewData(Connection connection, byte[] data, int len) {};
    public void onNewHttpResponse(Connection connection, HttpResponse resp) { };
    /**
     * A transport close, with its cause, is ignored unless a subclass reacts to it.
     */
    public void onTransportClosed(Transport t, Exception e) { };
}
