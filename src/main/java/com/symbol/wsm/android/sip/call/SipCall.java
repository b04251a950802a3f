/*
 * SipCall runs one SIP call as a state machine that transaction and dialog callbacks drive. The
 * constructor registers the call with the user agent under its Call-ID. For an incoming INVITE it
 * opens a server transaction; for an outgoing one it opens a client transaction. A 200 response,
 * or acceptCall, creates a SipDialog, which reports back through onDialogEstablished. There the
 * media socket and audio are set up from the SDP, and copies are kept so later re-INVITEs can be
 * checked for changes. State changes only through setState, and reaching ENDED removes the call
 * from the user agent.
 */
package com.symbol.wsm.android.sip.call;

import com.symbol.channels.CDR;
import com.symbol.sip.SipClientTransaction;
import com.symbol.sip.SipServerTransaction;
import com.symbol.sip.SipStack;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SipClientTransactionFailure;
import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.interfaces.SipClientTransactionListenerInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipServerTransactionListenerInterface;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.sdp.stack.SdpAttribute;
import com.symbol.wsm.android.sdp.stack.SdpAttributes;
import com.symbol.wsm.android.sdp.stack.SdpCodecs;
import com.symbol.wsm.android.sdp.stack.SdpManager;
import com.symbol.wsm.android.sdp.stack.SdpMessage;
import com.symbol.wsm.android.sip.stack.SipDialog;
import com.symbol.wsm.android.tools.Log;

import java.net.DatagramSocket;
import java.util.ArrayList;

/*
 * This is the highest level of the stack, it tries to maintain one logical call between two user agents.
 */
public class SipCall implements SipClientTransactionListenerInterface, SipServerTransactionListenerInterface {

    /**
     * Only onDialogTerminated reads TRANSFERRING and TRANSFERRED, to choose the status text left
     * after the call ends; the other states are set by the methods below.
     */
    public enum SipCallStates {
        NEW,
        CALLING,
        PROCEEDING,
        TRYING,
        ACCEPTED,
        ACTIVE,
        HOLDING,
        HELD,
        RESUMING,
        TRANSFERRING,
        TRANSFERRED,
        ENDING,
        ENDED
    }

    private SdpManager sdpManager;
    private PhoneAudioManager audioManager;
    private SipConnectionInterface connection;
    private SipStack sipManager;
    /**
     * Starts at NEW and is changed only through setState, so the ENDED guard and the user-agent
     * removal there apply to every transition.
     */
    private SipCallStates state = SipCallStates.NEW;
    /**
     * Set only by callers through setDetailedStatusString; the call logic here never changes it,
     * unlike statusString.
     */
    private String detailedStatusString = null;
    /**
     * True for the whole life of an incoming call; the public isCallIncoming() ignores it and
     * checks the state instead.
     */
    private boolean isCallIncoming = false;
    /**
     * Copy of the last applied remote SDP, made by re-parsing its text; onDialogEstablished
     * compares new offers against it to decide whether media must be reconfigured.
     */
    private SdpMessage remoteSdp;
    /**
     * Copy of the last applied local SDP; its codec list and direction decide whether the codec or
     * audio mode changed.
     */
    private SdpMessage localSdp;
    /**
     * Created by acceptCall for incoming calls or on a 200 for outgoing ones, and replaced by
     * whichever dialog reports in onDialogEstablished.
     */
    private SipDialog dialog;
    private SipRequest originalInvite;
    private SipServerTransaction   serverTransaction;
    private SipClientTransaction   clientTransaction;
    private SipCallInterface   userAgent;
    /**
     * The four address fields are taken from the connection at construction and serve as fallbacks
     * when the connection is null.
     */
    private String             remoteIP;
    private String             localIP;
    private int             localPort;
    private int             remotePort;
    private String             statusString;
    private CDR                cdr;

    /**
     * Leaves every reference null and the state NEW; id() and the log helpers read originalInvite,
     * so they need it set.
     */
    public SipCall() {}

    public SipCall(boolean isIncoming, SipRequest originalInvite, SipCallInterface userAgent,
            SipConnectionInterface connection, SipStack sipManager, SdpManager sdpManager,
            PhoneAudioManager audioManager) throws SipClientTransactionFailure, SipServerTransactionFailure {
        this.originalInvite = originalInvite;
        this.connection = connection;
        this.sipManager = sipManager;
        this.sdpManager = sdpManager;
        this.audioManager = audioManager;
        this.userAgent = userAgent;
        this.remoteIP =connection.remoteIp();
        this.localIP = connection.localIp();
        this.localPort = connection.localPort();
        this.remotePort = connection.remotePort();
        // id() reads the Call-ID of originalInvite, so this must follow the assignment above; an
        // INVITE without that header is registered under null.
        userAgent.addCall(id(), this);
        if (isIncoming) {
            // this is a call from server to client (received INVITE message)
            this.setState(SipCallStates.TRYING);
            this.isCallIncoming = true;
            statusString = "Incoming Call...";
            // This call is the listener, so CANCEL, ACK and missed-ACK events for the INVITE
            // arrive in onCancel, onAck and onAckMissed.
            serverTransaction = new SipServerTransaction(originalInvite, connection, this);
        } else {
            // this is a call from client to server (client sent INVITE message) 
            this.setState(SipCallStates.CALLING);
            statusString = "Dialing...";
            // Responses from this transaction come back through onResponseFromClientTransaction,
            // and a final timeout through onRequestTimeOut.
            clientTransaction = new SipClientTransaction(originalInvite, connection, this);
        }
    }

    public SipDialog dialog() {
        return dialog;
    }

    public CDR getCdr() {
        return cdr;
    }

    public void setCdr(CDR cdr) {
        this.cdr = cdr;

    }

    public void deleteCDR() {
        this.cdr = null;
    }

    /**
     * Returns the Call-ID value, or null when the INVITE has no such header; the user-agent key
     * and every log line use it.
     */
    public String id() {
        SipHeaderCallId id = originalInvite.headerCallId();
        return id != null ? id.value() : null;
    }

    public String otherPartyNumber() {
        // The established dialog's remote party wins; before that the From header is used for
        // incoming calls and To for outgoing. "%23" is turned back into "#", e.g. "100%23" gives
        // "100#".
        // A URI with no user part, host only, gives an empty string.
        if (dialog != null) {
            String user = dialog.remoteUser().uri().userInfo();
            return user != null ? user.replaceAll("%23", "#") : "";
        } else if (isCallIncoming) {
            SipHeaderFrom from = originalInvite.headerFrom();
            return from != null && from.uri().userInfo() != null ? from.uri().userInfo().replaceAll("%23", "#") : "";
        } else {
            SipHeaderTo to = originalInvite.headerTo();
            if (to == null)
                return "";
            SipUri uri = to.uri();
            if (uri == null)
                return "";
            String s = uri.userInfo();
            if (s == null)
                return "";
            return s.replaceAll("%23", "#");
        }

    }

    /**
     * The dialog's display name wins once a dialog exists; before that From is used for incoming
     * calls and To for outgoing, with "" when the header is absent.
     */
    public String otherPartyDisplayName() {
        if (dialog != null) {
            return dialog.remoteUserDisplayName();
        } else {
            SipUriHeader rh;
            if (isCallIncoming) {
                rh = originalInvite.headerFrom();
            } else {
                rh = originalInvite.headerTo();
            }
            return (rh != null) ? rh.displayName() : "";
        }
    }

    public SdpMessage remoteSdp() {
        return remoteSdp;
    }

    public String statusString() {
        return statusString;
    }

    public String detailedStatusString() {
        return detailedStatusString;
    }

    public void setDetailedStatusString(String newValue) {
        detailedStatusString = newValue;
    }

    /**
     * Acts only in TRYING. If dialog creation fails, the error is printed and dialog stays null
     * while the state remains ACCEPTED, so a later endCall has no dialog to terminate.
     */
    public void acceptCall(SipResponse finalResponse, SdpMessage localSdpAnswer) {
        if (state == SipCallStates.TRYING) {
            setState(SipCallStates.ACCEPTED);
            try {
                dialog = new SipDialog(originalInvite, finalResponse, localSdpAnswer, this, connection, sipManager,
                        sdpManager);
            } catch (SipServerTransactionFailure e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * The state decides how the call is ended. TRYING and PROCEEDING reject the INVITE with 486.
     * CALLING sends nothing. Every other state terminates the dialog if one exists. An already
     * ENDED call is only logged.
     */
    public void endCall() {
        log("endCall(): call state is " + state);
        if (state == SipCallStates.ENDED) {
            log("The call has been ended already! Can't do the endCall() again!");
        } else {
            switch (state) {
            case TRYING:
            case PROCEEDING: {
                SipServerTransactionInterface transaction = null;
                try {
                    // here we send final SIP response to original INVITE transaction, just in this moment we close this
                    // transaction
                    if (originalInvite != null) {
                        // The transaction is looked up from the request rather than the
                        // serverTransaction field; if none is found, no response is sent.
                        transaction = SipServerTransaction.serverTransaction(originalInvite);
                    }
                    if (transaction != null) {
                        transaction.sendResponse(originalInvite.response(486));
                    }
                } catch (SipServerTransactionFailure e) {
                    e.printStackTrace();
                }
                break;
            }
            case CALLING:
                break;
            case ACCEPTED:
            case ACTIVE:
            case HOLDING:
            case HELD:
            case RESUMING:
            default:
                if (dialog != null) {
                    dialog.terminateDialog();
                }
            }
            if (originalInvite != null) {
                // If terminating the dialog has already moved the call to ENDED, setState ignores
                // this ENDING step.
                setState(SipCallStates.ENDING);
            }
        }
    }

    /**
     * Only a HELD call resumes. RESUMING makes onDialogEstablished restart the audio when the
     * re-INVITE succeeds.
     */
    public void resumeCall() {
        if (state == SipCallStates.HELD) {
            setState(SipCallStates.RESUMING);
            dialog.reInviteWithNewMediaAttribute(SdpAttributes.SENDRECV);
        }

    }

    /**
     * Only an ACTIVE call is put on hold. HOLDING then becomes HELD in onDialogEstablished, or
     * returns to ACTIVE in onFailedResponse if the re-INVITE fails.
     */
    public void suspendCall() {
        if (state == SipCallStates.ACTIVE) {
            setState(SipCallStates.HOLDING);
            dialog.reInviteWithNewMediaAttribute(SdpAttributes.SENDONLY);
        }
    }

    /**
     * Same as suspendCall() but lets the caller pick the media direction sent in the re-INVITE.
     */
    public void suspendCall(SdpAttributes sdpAttribute) {
        if (state == SipCallStates.ACTIVE) {
            setState(SipCallStates.HOLDING);
            dialog.reInviteWithNewMediaAttribute(sdpAttribute);
        }
    }

    // call state getters
    public boolean isCallIncoming() {
        // True only while an incoming call waits to be answered; once accepted it returns false,
        // unlike the isCallIncoming field.
        return (state == SipCallStates.TRYING);
    }

    public boolean isCallAccepted() {
        return (state == SipCallStates.ACCEPTED);
    }

    public boolean isCallActive() {
        return (state == SipCallStates.ACTIVE);
    }

    public boolean isCallSuspended() {
        return (state == SipCallStates.HELD);
    }

    public boolean isCallEnded() {
        // ENDING already counts as ended, so callers treat a call awaiting its final ACK or BYE
        // result as finished.
        return ((state == SipCallStates.ENDING) || (state == SipCallStates.ENDED));
    }

    public SipRequest originalInvite() {
        return originalInvite;
    }

    /*********************************************
     * ServerTransactionListener implementation
     *********************************************/

    @Override
    public void onAck(SipAckRequest ackRequest, SipServerTransaction transaction) {
    }

    /**
     * Only ENDING advances; a missed ACK in any other state is ignored.
     */
    @Override
    public void onAckMissed(SipServerTransaction transaction) {
        // a call that is ending is now ended
        if (state == SipCallStates.ENDING) {
            setState(SipCallStates.ENDED);
        }
    }

    /*********************************************
     * DialogListener implementation
     *********************************************/
    public void onDialogEstablished(SipDialog dialog, SdpMessage localSdp, SdpMessage remoteSdp) {
        log("onDialogEstablished: call state is " + state);
        // The reporting dialog replaces any stored one, so later hold, resume and end requests go
        // through it.
        this.dialog = dialog;
        // there are following options: we are starting to hold the call
        // or the call became active again

        if ( state == SipCallStates.HOLDING) {
            // user put the call OnHold so we stop the audio
            setState(SipCallStates.HELD);
            statusString = "Call On Hold";
            audioManager.stopAudio();
            // Copies are stored so the comparisons on the next re-INVITE use the SDP as it was
            // when the hold took effect.
            this.localSdp = SdpMessage.createFromMessageString(localSdp.toString());
            this.remoteSdp = SdpMessage.createFromMessageString(remoteSdp.toString());
            userAgent.onCallSuspended(this);
        } else if (state == SipCallStates.ENDING ) {
            // A dialog established after endCall ran is torn down at once instead of being made
            // active.
            dialog.terminateDialog();
        } else {
            // Media is reconfigured when the call is resuming, on the first remote SDP, when the
            // remote address or port changes, or when the first local codec changes.
            boolean need_update = false;
            if (state == SipCallStates.RESUMING) {
                //call resumed so we need to restart audio
                need_update = true;
            }
            // it could also be this is the first call
            if ( this.remoteSdp == null &&  remoteSdp != null  && !need_update) {
                need_update = true;
            }
            if (this.remoteSdp != null &&  remoteSdp != null  && !need_update) {
                // call could have been transferred using re-invite with new parameters
                String storedValue = this.remoteSdp.connectionAddress();
                String newValue = remoteSdp.connectionAddress();
                if(storedValue != null &&  newValue != null && !storedValue.equals(newValue)) {
                    // IP address changed
                    need_update = true;
                }
                storedValue = this.remoteSdp.mediaPort();
                newValue = remoteSdp.mediaPort();
                if(storedValue != null &&  newValue != null && !need_update && !storedValue.equals(newValue)) {
                    // Port changed
                    need_update = true;
                }
            }
            // check if codec has changed
            if (this.localSdp != null &&  localSdp != null && !need_update) {
                ArrayList<SdpCodecs> storedCodecs = this.localSdp.codecs();
                ArrayList<SdpCodecs> newCodecs = localSdp.codecs();
                // The first codecs are compared by identity, and an empty list throws
                // IndexOutOfBoundsException here.
                if (storedCodecs != null && newCodecs != null && storedCodecs.get(0) != newCodecs.get(0)) {
                    need_update = true;
                }
            }

            // Both SDPs are required; if either is null, earlier checks are overridden and the
            // audio is left untouched.
            need_update = (localSdp != null && remoteSdp != null) ? need_update : false;
            if (need_update) {
                // The socket may be null; audio is then not initialised, audioLevelUpdated stays
                // false and the call is ended below.
                DatagramSocket sock = sdpManager.connection(
                    localSdp.connectionAddress(), localSdp.mediaPort());
                    if ( sock != null ) {
                        logDbg("Local media address " + sock.getLocalSocketAddress());
                    }

                    SdpAttribute att = remoteSdp.mediaAttribute(SdpAttributes.PTIME);
                    // The remote ptime is preferred over the local one; for example, with no
                    // remote ptime and a local ptime of 20, 20 is used. Both the ptime and the
                    // remote port go through Integer.parseInt, so non-numeric text throws
                    // NumberFormatException.
                    att = (att == null) ? localSdp.mediaAttribute(SdpAttributes.PTIME) : att;
                    boolean audioLevelUpdated = false;
                    if( (att != null ) && (sock != null) ) {
                        ArrayList<SdpCodecs> codecs = remoteSdp.codecs();
                        // Only the first remote codec's payload type is passed to the audio
                        // manager; a null codec list ends the call.
                        if ( codecs != null )
                            audioLevelUpdated = audioManager.initAudioWithPTime(codecs.get(0).payloadType(),
                                Integer.parseInt(att.value()), sock, remoteSdp.connectionAddress(),
                                Integer.parseInt(remoteSdp.mediaPort()), this);
                    }
                    // A call ended here is neither made active nor reported as established.
                    if ( !audioLevelUpdated ) {
                        // ENDING is set first so endCall takes its default branch and terminates
                        // the dialog instead of sending a 486.
                        setState(SipCallStates.ENDING);
                        endCall();
                        return;
                    }
                    // The audio mode follows the local SDP's direction, as mapped by
                    // voiceDirection.
                    audioLevelUpdated = audioManager.setAudioMode(voiceDirection(localSdp));
                    if(!audioLevelUpdated) {
                        setState(SipCallStates.ENDING);
                        endCall();
                        return;
                    }
                    // Create a copy of the localSDP
                    this.localSdp = SdpMessage.createFromMessageString(localSdp.toString());
                }
                // A call already HELD keeps that state, for example when the remote side
                // re-INVITEs during hold, but it is still reported as established.
                if (state != SipCallStates.HELD) {
                    setState(SipCallStates.ACTIVE);
                    statusString = "Active Call";
                }
                // When either SDP is missing, the stored copies are kept unchanged.
                if (localSdp == null || remoteSdp == null) {
                } else {
                    // Create a copy of the remoteSDP
                    this.remoteSdp = SdpMessage.createFromMessageString(remoteSdp.toString());
                    // After the media update path, this.localSdp was just copied from localSdp, so
                    // the directions match and the audio mode is not set a second time.
                    if (this.localSdp != null && voiceDirection(this.localSdp) == voiceDirection(localSdp)) {
                        log("onDialogEstablished: audio mode will not be changed");
                        // if audio is already going in desired direction, SDP may have not been changed at all, in that case we will not adjust
                        // audio levels.
                    } else {
                        // Create a copy of the localSDP
                        this.localSdp = SdpMessage.createFromMessageString(localSdp.toString());
                        boolean func_result = audioManager.setAudioMode(voiceDirection(localSdp));
                        if(!func_result) {
                            setState(SipCallStates.ENDING);
                            endCall();
                            return;
                        }
                    }
                }
                // notify user agent about established call
                userAgent.onCallEstablished(this);
            }
    }

    // audio mode codes passed to the audio manager for each media direction
    private int voiceDirection(SdpMessage sdpMessage) {
        // Attributes are checked in order sendonly, recvonly, inactive; an SDP with none gives 50,
        // and one carrying both sendonly and recvonly gives 51.
        return sdpMessage.hasMediaAttribute(SdpAttributes.SENDONLY) ? 51 : (sdpMessage
                .hasMediaAttribute(SdpAttributes.RECVONLY) ? 52
                : (sdpMessage.hasMediaAttribute(SdpAttributes.INACTIVE) ? 53
                        : 50));
    }

    /**
     * setState(ENDED) overwrites statusString with "Phone Call Ended", so TRANSFERRING saves the
     * text first and TRANSFERRED replaces it afterwards. setState also removes the call from the
     * user agent before onCallEnded is sent.
     */
    public void onDialogTerminated(SipDialog dialog) {
        switch (state){
        case TRANSFERRING:
            String status = statusString(); // we must hold the status and transfer status
            setState(SipCallStates.ENDED);
            setStatusString(status);
            break;
        case TRANSFERRED:
            setState(SipCallStates.ENDED);
            setStatusString("Transfer Completed");
            break;
        default:
            setState(SipCallStates.ENDED);
        }
        userAgent.onCallEnded(this);
    }

    /*********************************************
     * Server Transaction Listener implementation
     *********************************************/
    @Override
    public void onCancel(SipCancelRequest cancelRequest, SipServerTransaction transaction) {

        log ("Received CANCEL request from transaction " + transaction);
        statusString = "Call Canceled";
        // The user agent is told the call ended before the 487 is sent; the state stays ENDING
        // until a missed ACK or another event finishes it.
        setState(SipCallStates.ENDING);
        userAgent.onCallEnded(this);
        try {
            transaction.sendResponse(originalInvite.response(487));
        } catch (SipServerTransactionFailure e) {
            e.printStackTrace();
        }
    }
    /*********************************************
     * Dialog listener implementation
     *********************************************/
    public void onFailedResponse(SipResponse response, SipDialog dialog) {
        // In HOLDING the failed re-INVITE leaves the call active and reported as established
        // again. In ENDING the call simply ends. Any other state reports a failure to the user
        // agent.
        log("onFailedResponse state="+state);
        if(state == SipCallStates.HOLDING) {
            // call has not been put on hold, move back to normal
            logErr("Failed to put call " + id() + " on hold");
            setState(SipCallStates.ACTIVE);
            statusString = "Active Call";
            userAgent.onCallEstablished(this);
        } else if ( state == SipCallStates.ENDING) {
            setState(SipCallStates.ENDED);
        } else {
            statusString = "Received 4xx response";
            userAgent.onCallFailure(this);
        }
    }

    // Method onRequestTimeOut is called as notification of finally timed out request for previously
    // registered transaction with current class as listener.
    // After timed out INVITE we will not try one more time to call remote, end call immediately.
    @Override
    public void onRequestTimeOut(SipRequest request, SipClientTransaction transaction) {
        log ("Received timeout notification from transaction " + transaction);
        // ENDED must come before the status text, because setState replaces statusString with
        // "Phone Call Ended" and the user agent would otherwise not see "No Response".
        setState(SipCallStates.ENDED);
        statusString = "No Response";
        userAgent.onCallFailure(this);
    }

    @Override
    public void onResponseFromClientTransaction(int statusCode, SipResponse response,
            SipClientTransaction transaction) {
        log("Received " + response.methodName() + " response from transaction " + transaction);
        logDbg("Call state is " + state);
        // Provisional codes change the state only in CALLING or PROCEEDING. A provisional response
        // in another state, or any code from 201 to 299, reaches the last branch and only logs an
        // error.
        if (statusCode <= 199 && ((state == SipCallStates.CALLING) || (state == SipCallStates.PROCEEDING))) {
            // informational responses so just notify listener (not end the call).
            setState(SipCallStates.PROCEEDING);
            if (statusCode == 180) {
                // play ringback tone
                audioManager.ringback(true);
            }
        } else if (statusCode == 200) {
            // In ACTIVE a repeated 200 is answered with an ACK on the existing dialog rather than
            // creating a new one.
            if ( state == SipCallStates.ACTIVE ) { // OK is recievd from trasaction the dialog has been established
                logWrn("Received re-transmitted final response");
                dialog.sendAck(originalInvite, response);
            } else if ( response.method() != SipMethods.CANCEL ) {
                // stop ringback tone
                audioManager.ringback(false);
                // The new dialog reports back through onDialogEstablished, where the audio is set
                // up and the call becomes ACTIVE.
                dialog = new SipDialog(originalInvite, response, this, connection, sipManager, sdpManager);
            }
        } else if (statusCode >= 300) {
            // client transaction returned fail response. notify UA about call failure and end call
            setState(SipCallStates.ENDED);
            if (statusCode != 487) {
                if (statusCode == 486) {
                    statusString = "User Is Busy";
                } else if (statusCode == 503) {
                    statusString = "User Is Not Available";
                } else {
                    statusString = response.reasonPhrase();
                }
                userAgent.onCallFailure(this);
            }
        } else {
            logErr("Not implemented yet (302)");
        }
    }

    // setters for status data
    public void setStatusString(String newValue) {
        statusString = newValue;
    }

    // terminate is used to break all connections and objects related to call, call is ended even without
    // properly messaging with remote device
    public void terminate() {
        // The simulated timeout passes null request and transaction; ENDED is then set whatever
        // the dialog did.
        if ( dialog != null) {
            // we will simulate BYE request timeout
            dialog.onRequestTimeOut(null, null);
        }
        setState (SipCallStates.ENDED);
    }

    /***************
     *  Local helper methods
     ***************/
    // When the call ends, it is removed from the user agent
    private void setState(SipCallStates newState) {
        logDbg("State changed from "+state+" to "+newState);
        // Only ENDED to ENDING is blocked, so late end requests cannot reopen a finished call;
        // every other transition, even out of ENDED, is applied.
        if ( (state == SipCallStates.ENDED)  &&  (newState == SipCallStates.ENDING) ) {
            logDbg("Call has been ended already! Do nothing.");
        } else {
            state = newState;
            // Each time ENDED is set, removeCall runs again with the same id.
            if (newState == SipCallStates.ENDED) {
                statusString =	"Phone Call Ended";
                userAgent.removeCall(this.id());
            }
        }
    }

    private void log(String m) {
        // Each helper appends the Call-ID and tags the message "CALL", so every log line can be
        // traced to its call.
        Log.sip.inf(m + " for call " + id(), "CALL");
    }

    private void logDbg(String m) {
        Log.sip.dbg(m + " for call " + id(), "CALL");
    }



    private void logWrn(String m) {
        Log.sip.wrn(m + " for call " + id(), "CALL");
    }

    private void logErr(String m) {
        Log.sip.err(m + " for call " + id(), "CALL");
    }

    public SipConnectionInterface connection(SipUri uri) {
        // The lookup is delegated to the user agent, which owns the connections.
        return userAgent.sipConnection(uri);
    }

    public SipCallStates getCallState() {
        return state;
    }

    public String getLocalIPFromConnection() {
        // The live connection's address is preferred; the values captured in the constructor are
        // used only when the connection is null.
        return ( connection != null ) ?  connection.localIp() : localIP;
    }

    public String getRemoteIPFromConnection() {
        return ( connection != null ) ?  connection.remoteIp() : remoteIP;
    }

    /**
     * Unlike the IP getters, the ports come only from the values captured in the constructor.
     */
    public int getLocalPort() {
        return localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

}
