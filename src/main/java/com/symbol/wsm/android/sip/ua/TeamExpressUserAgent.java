/*
 * A SIP user agent for half-duplex push-to-talk private calls over UDP, built on SipNetManager for
 * transport and on SipStack for message building. The constructor configures the stack and SDP,
 * then queues creation of the server transport; later work such as placing calls or moving the
 * floor is queued through addRunnableMessage. onNewData turns received bytes into SIP messages and
 * routes each one to an existing transaction, an existing dialog, or onRequest, which handles new
 * INVITEs. A single currCall and the teCallState field track the call; the floor changes by
 * re-INVITEs carrying sendonly or inactive media, and the onCallEstablished and onCallSuspended
 * callbacks advance the state. A hang timer ends a call left inactive, and call detail records are
 * created and updated along the way.
 */
package com.symbol.wsm.android.sip.ua;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.symbol.cec.android.tools.CDRLoger;
import com.symbol.channels.CDR;
import com.symbol.channels.CDR.CDRCallDirection;
import com.symbol.channels.CDR.CDRCallState;
import com.symbol.channels.CDR.CDRCallType;
import com.symbol.channels.CDR.CDREndCallMode;
import com.symbol.channels.CDR.CDRStartCallMode;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;
import com.symbol.sip.SipClientTransaction;
import com.symbol.sip.SipNetManager;
import com.symbol.sip.SipPacketizer;
import com.symbol.sip.SipServerTransaction;
import com.symbol.sip.SipStack;
import com.symbol.sip.enumerators.SipExtensions;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.Helper;
import com.symbol.sip.generic.exceptions.SipClientTransactionFailure;
import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.interfaces.SipClientTransactionInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.UserAgentInterface;
import com.symbol.sip.parser.SipHeader;
import com.symbol.sip.parser.SipMessage;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.wsm.android.audio.PhoneAudioHelper;
import com.symbol.wsm.android.audio.PhoneAudioHelper.TONE_TYPE;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.audio.RtpReceiver;
import com.symbol.wsm.android.audio.RtpSender;
import com.symbol.wsm.android.phone.PhoneProfile;
import com.symbol.wsm.android.sdp.stack.SdpAttribute;
import com.symbol.wsm.android.sdp.stack.SdpAttributes;
import com.symbol.wsm.android.sdp.stack.SdpCodecs;
import com.symbol.wsm.android.sdp.stack.SdpManager;
import com.symbol.wsm.android.sdp.stack.SdpMessage;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.sip.call.SipCallInterface;
import com.symbol.wsm.android.sip.stack.SipDialog;
import com.symbol.wsm.android.te.ua.NetworkObserver;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.DTimer;
import com.symbol.wsm.android.tools.DTimerListener;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.TETimerExpiry.TETimerID;
import com.symbol.wsm.android.transport.Connection;
import com.symbol.wsm.android.transport.RThread;
import com.symbol.wsm.android.transport.SipConnection;
import com.symbol.wsm.android.transport.StunSocket;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class TeamExpressUserAgent extends SipNetManager implements SipCallInterface, UserAgentInterface, DTimerListener {

    /**
     * Id passed to every DTimer armed here and matched in onTimerExpired to recognise the
     * private-call hang timer.
     */
    public static final int TIMER_PVT_HANG_TIME_ID = 100;
    /**
     * Connection of the message currently being processed; onNewData overwrites it for each
     * message the packetizer yields.
     */
    private SipConnectionInterface _sipConnection;
    private UserAgentListener userInterface;
    /**
     * Floor state of currCall; it is only changed through setCallState, which also fires tones,
     * the hang timer and the listener callback.
     */
    private TeCallStates teCallState = TeCallStates.NEW;
    /**
     * The only call this agent tracks; it is replaced by an outgoing makeCall or an accepted
     * INVITE and cleared by removeCurrCall.
     */
    private SipCall currCall = null;

    /**
     * True only while a hang timer is armed for an inactive call; setCallState clears it on every
     * transition, so any state change between arming and expiry stops onTimerExpired from ending
     * the call.
     */
    private boolean sessionExpired = false;

    /**
     * Holds the supported codecs and the RTP sockets that setupRtpSockets adds from a background
     * thread; offers are built from it.
     */
    private SdpManager sdpManager = new SdpManager();
    /**
     * Accumulates raw datagrams and yields complete SIP messages when iterated in onNewData.
     */
    private SipPacketizer _sipPacketizer = new SipPacketizer();
    /**
     * Checked in onNewData so that data arriving once the agent is TERMINATED is dropped.
     */
    private SipUserAgentStates state = SipUserAgentStates.NEW;
    private RThread thread;

    /**
     * Hang timeout read from the profile key pcHangTimer and passed unchanged to each new DTimer.
     */
    int pvtHangTimeout = 0;
    /**
     * Starts as an unarmed DTimer so clean() can be called on it before the first real hang timer
     * exists.
     */
    DTimer pvtHangTimer = new DTimer();

    ArrayList<StunSocket> stunSockets = new ArrayList<StunSocket>();
    /**
     * Holds the last server transaction created here for a 486, 481 or 405 reply.
     */
    private SipServerTransaction serverTransaction = null;

    /**
     * Field initializer, so the stack instance exists before the constructor body configures it.
     */
    private final SipStack _sipStack = SipStack.instance(this);
    /**
     * Local SIP port from the profile; makeCall also uses it as the peer's port.
     */
    private int tePort;

    /**
     * Local address used for the contact URI, the server transport and every RTP socket.
     */
    private String _myIp;
    private PhoneAudioManager audioManager;

    /**
     * Outgoing calls move INVITING, ACTIVE_OUT, DEACTIVATING, INACTIVE and back to INVITING when
     * the floor is retaken; incoming calls move INVITED, ACTIVE_IN, INACTIVE and back to ACTIVE_IN
     * when the peer talks again; ENDED follows call end or failure.
     */
    public enum TeCallStates {
        NEW, INVITING, ACTIVE_OUT, INVITED, ACTIVE_IN, DEACTIVATING, INACTIVE, ENDING, ENDED
    }

    enum SipUserAgentStates {
        NEW, REGISTERING, REGISTERED, TERMINATED
    }

    /**
     * Order matters: the local address is resolved first because the contact URI and the RTP
     * sockets both use it, and the server transport is created last, from a queued runnable. The
     * RTP sockets are added by a separate thread, so they may still be arriving after the
     * constructor returns.
     */
    public TeamExpressUserAgent(PhoneAudioManager audioManager, UserAgentListener userInterface, RThread thread)
            throws Exception {
        super(Log.te);
        this.audioManager = audioManager;
        this.userInterface = userInterface;
        _myIp = getSytemExternalIPAddress();

        // With STUN off, isStunNeeded() is false when RTP sockets are created, so they are bound
        // to the local address only.
        setStunNeeded(false);
        curThrName = "TeA";
        this.thread = thread;
        tePort = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.sipLocalPort);
        _sipStack.setUserInfo(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_userid));
        _sipStack.setContactUri(new SipUri(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_userid),
                _myIp + ":" + tePort));
        // The caller side is set as the session-timer refresher, matching the Require: timer
        // header that makeCall adds.
        _sipStack.setSessionInterval(3600);
        _sipStack.setRefresher("uac");

        // Only these four methods count as supported; onRequest answers any other method with 405,
        // and the busy and 405 replies list exactly these in Supported headers.
        SipMethods[] supportedMethods = new SipMethods[] {
                SipMethods.ACK,
                SipMethods.BYE,
                SipMethods.CANCEL,
                SipMethods.INVITE
        };
        SipExtensions[] supportedExtensions = new SipExtensions[] {
                SipExtensions.TIMER
        };
        _sipStack.addSupportedMethods(supportedMethods);
        _sipStack.addSupportedExtensions(supportedExtensions);
        sdpManager.addCodecs(supportedCodecs());
        setupRtpSockets();
        _sipStack.setSdpManager(sdpManager);

        thread.setName("TeamExpresUserAgent");

        pvtHangTimeout = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.pcHangTimer);

        // Transport creation is queued rather than called here, so a failure cannot abort the
        // constructor; it is only logged and the agent then has no listening socket.
        Runnable createServerTransportRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    createServerTransport("UDP", _myIp, tePort, null,
                            WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.dscp));
                } catch (Exception e) {
                    Log.te.err2("" + Log.Module.TEA,
                            " Failed to create PTT transport e=" + e.toString());
                    Log.te.pe(e);
                    e.printStackTrace();
                }
            }
        };
        addRunnableMessage(createServerTransportRunnable);
    }

    /**
     * Returns the profile value sip_lochost unless it is an empty string, in which case the
     * current Wi-Fi address is formatted as a dotted quad; a null profile value is returned
     * unchanged rather than falling back.
     */
    String getSytemExternalIPAddress() {
        String ipAddress = WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost);
        if (ipAddress != null && ipAddress.length() == 0) {
            WifiManager wim = (WifiManager) WPhone.context.getSystemService(Context.WIFI_SERVICE);
            ipAddress = Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress());
        }
        return ipAddress;
    }

    /**
     * Creates one RTP socket per port in the inclusive range from sip_rtp_port1 to sip_rtp_port2,
     * so ports 5000 to 5003 give four sockets; the first failure stops the loop, leaving later
     * ports untried, and a reversed range creates none.
     */
    protected void setupRtpSockets() {
        new Thread() {
            @Override
            public void run() {
                int rtpPort1 = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.sip_rtp_port1);
                int rtpPort2 = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.sip_rtp_port2);
                for (int i = rtpPort1; i <= rtpPort2; i++) {
                    try {
                        log("Create RTP socket on local IP " + _myIp + " and port "
                                + i + " ...");
                        StunSocket rtpSock = StunSocket.createUdpSocket(_myIp, i, isStunNeeded());
                        log("RTP socket external IP "
                                + rtpSock.getExtIp()
                                + " and port "
                                + rtpSock.getExtPort());
                        sdpManager.addConnection(rtpSock);
                    } catch (Exception e) {
                        Log.sip.pe(e);
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Returns a new empty list on each call, so no route set is supplied.
     */
    public ArrayList<SipUri> routes() {
        return new ArrayList<SipUri>();
    }

    @Override
    public void addCall(String id, SipCall call) {
    }

    @Override
    public void removeCall(String id) {
    }

    @Override
    public PhoneProfile phoneProfile() {
        return null;
    }

    /**
     * The bonk tone plays only while the TE state machine is in one of the three private-call
     * states; the second argument to playTone follows whether the private-call button is held. The
     * call is then marked ENDED and audio is switched to inactive.
     */
    @Override
    public void onCallFailure(SipCall sipCall) {
        logDbg("TeamExpressUserAgent::onCallFailure()");
        if (TEStateMachine.getCurrentState() == TEState.PC_INITIATING
                || TEStateMachine.getCurrentState() == TEState.PC_SENDING
                || TEStateMachine.getCurrentState() == TEState.PC_RECEIVING) {
            if (TEStateMachine.getInstance().isPrivateCallButtonPressed()) {
                PhoneAudioHelper.getInstance().playTone(TONE_TYPE.BONK_TONE, true);
            } else {
                PhoneAudioHelper.getInstance().playTone(TONE_TYPE.BONK_TONE, false);
            }
        }
        setCallState(TeCallStates.ENDED);
        audioManager.setAudioMode(PhoneAudioManager.INACTIVE);
    }

    public ArrayList<StunSocket> getAllRTPConnections() {
        return sdpManager.connections();
    }

    public SdpCodecs[] supportedCodecs() {
        return new SdpCodecs[] {
                SdpCodecs.G729
        };
    }

    /**
     * Runs on the queued path: it opens a UDP client connection to the peer on tePort, builds an
     * INVITE with a sendonly offer, wraps it in a new SipCall that becomes currCall, tags its CDR
     * as transmit, then enters INVITING and tells the listener. Any exception is only logged, and
     * the state is then left as it was.
     */
    @Override
    public void makeCall(final String otherPartyIp) {
        Runnable makeCallRunnable = new Runnable() {
            @Override
            public void run() {
                log("Trying to make PTT private call to " + otherPartyIp);
                SipConnection connection;
                try {
                    // The peer is assumed to listen on the same port as the local sipLocalPort.
                    connection = new SipConnection(getClientConnection("UDP",
                            otherPartyIp,
                            tePort, _myIp,
                            WPhone.getProfile()
                                    .getInt(TEConfiguration.ApplicationConfigs.sipLocalPort)),
                            TeamExpressUserAgent.this);
                    // Set before createInvite, so the INVITE is created with the peer's address
                    // and SIP port in the home domain.
                    _sipStack.setHomeDomain(otherPartyIp + ":" + tePort);

                    SdpMessage mySdpOffer = sdpManager.newOffer();
                    // ptime 50 asks for 50 ms of audio per packet; sendonly marks the caller as
                    // the talker, and the callee's onCallEstablished later tests the remote SDP
                    // for exactly this attribute.
                    mySdpOffer.addMediaAttribute(new SdpAttribute(SdpAttributes.PTIME, "50"));
                    mySdpOffer.addMediaAttribute(new SdpAttribute(SdpAttributes.SENDONLY));
                    SipRequest invite = _sipStack.createInvite(
                            WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_userid),
                            mySdpOffer);
                    // Min-SE is removed and Require: timer added, so the peer must support session
                    // timers, which the constructor enabled through SipExtensions.TIMER.
                    invite.deleteHeader(SipHeaders.MIN_SE);
                    invite.appendHeader(new SipHeader(SipHeaders.SUBJECT, "private-half-duplex-call"));
                    invite.appendHeader(SipHeaders.REQUIRE, "timer");
                    currCall = new SipCall(false, invite, TeamExpressUserAgent.this,
                            connection, _sipStack,
                            sdpManager, TeamExpressUserAgent.this.audioManager);

                    CDR cdr = currCall.getCdr();
                    if (cdr != null) {
                        cdr.setCallDirection(CDRCallDirection.TRANSMIT);
                        cdr.setCallState(CDRCallState.STARTING);
                        cdr.setCallType(CDRCallType.PrivateCall);
                        // MISSED is the provisional start mode; once the call is established with
                        // the button still held, onCallEstablished attaches a new CDR with PLAYED.
                        cdr.setStartCallMode(CDRStartCallMode.MISSED);
                        cdr.setDestinationIP(otherPartyIp);
                        NetworkObserver no = NetworkObserver.getInstance();
                        if (no != null)
                            cdr.setSourceIP(no.getLocalIP());
                        cdr.setPort(currCall.getRemotePort());
                    }
                    setCallState(TeCallStates.INVITING);
                    userInterface.onCallCreated(currCall);
                } catch (Exception e) {
                    logErr("Failed to connect to " + otherPartyIp + ":" + tePort + ":UDP");
                    Log.te.pe(e);
                }
            }
        };
        addRunnableMessage(makeCallRunnable);
    }

    /**
     * Releases the floor: only from ACTIVE_OUT does it send a re-INVITE with an inactive medium
     * and move to DEACTIVATING; the answer then reaches onCallEstablished or onCallSuspended in
     * that state. In any other state the call held in currCall, not necessarily existingCall, is
     * terminated and dropped.
     */
    public void holdCall(final SipCall existingCall) {
        Runnable holdCallRunnable = new Runnable() {
            @Override
            public void run() {
                log("Current PTT call state: " + teCallState);
                if (teCallState == TeCallStates.ACTIVE_OUT) {
                    setCallState(TeCallStates.DEACTIVATING);
                    existingCall.dialog().reInviteWithNewMediaAttribute(SdpAttributes.INACTIVE);
                } else {
                    log("Cannot deactivate PTT hold call " + existingCall.id()
                            + " due to wrong call state -> "
                            + teCallState + ". Call removed!");
                    removeCurrCall();
                }
            }
        };
        addRunnableMessage(holdCallRunnable);
    }

    /**
     * Retakes the floor on an existing call: INVITING means a request is already pending and is
     * ignored; INACTIVE sends a sendonly re-INVITE and moves to INVITING. Every other state only
     * plays the bonk tone.
     */
    public void makeCall(final SipCall existingCall) {
        Runnable makeCallRunnable = new Runnable() {
            @Override
            public void run() {
                log("Current PTT call state: " + teCallState);
                switch (teCallState) {
                case INVITING:
                    log("Already trying to make a call to " + existingCall.otherPartyNumber());
                    break;
                case INACTIVE:
                    setCallState(TeCallStates.INVITING);
                    existingCall.dialog().reInviteWithNewMediaAttribute(SdpAttributes.SENDONLY);
                    break;
                default:
                    logErr("Cannot deactivate TE make call " + existingCall.id() + " due to wrong call state");
                    if (TEStateMachine.getInstance().isPrivateCallButtonPressed()) {
                        PhoneAudioHelper.getInstance().playTone(TONE_TYPE.BONK_TONE, true);
                    } else {
                        PhoneAudioHelper.getInstance().playTone(TONE_TYPE.BONK_TONE, false);
                    }
                }
            }
        };
        addRunnableMessage(makeCallRunnable);
    }

    /**
     * Marks the call ENDED before the listener is told, so the listener sees the final state.
     */
    @Override
    public void onCallEnded(SipCall sipCall) {
        log("PTT call " + sipCall.id() + " has ended");
        setCallState(TeCallStates.ENDED);
        userInterface.onCallEnded(sipCall);
    }

    /**
     * Runs when an INVITE or re-INVITE completes, and teCallState says which one. From INVITING
     * the caller gets the floor if the button is still held; if not, the floor is released at once
     * with an inactive re-INVITE. From INACTIVE a sendonly remote SDP means the peer now talks.
     * From INVITED the first incoming call is live. From ACTIVE_IN an inactive remote SDP means
     * the peer released. From DEACTIVATING the caller's own release finished.
     */
    @Override
    public void onCallEstablished(SipCall sipCall) {
        log("onCallEstablished: PTT call state is " + teCallState);
        // Cleared before the switch; only the DEACTIVATING branch sets it again.
        sessionExpired = false;
        switch (teCallState) {
        case INVITING:
            setCallState(TeCallStates.ACTIVE_OUT);
            if (TEStateMachine.getInstance().isPrivateCallButtonPressed()) {
                PhoneAudioHelper.getInstance().playTone(TONE_TYPE.TALK_PERMIT_TONE, false);
                userInterface.onCallEstablished(sipCall);
                if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enableCDR)) {
                    CDR cdr = new CDR(CDRLoger.getUniqueCallID());
                    cdr.setProfileID(TEChannelManager.getCurrentProfileID());
                    cdr.setCallState(CDRCallState.START);
                    cdr.setCallType(CDRCallType.PrivateCall);
                    cdr.setStartTime(System.currentTimeMillis());
                    cdr.setStartCallMode(CDRStartCallMode.PLAYED);
                    cdr.setCallDirection(CDRCallDirection.TRANSMIT);
                    cdr.setDestinationIP(currCall.getRemoteIPFromConnection());
                    cdr.setSourceIP(currCall.getLocalIPFromConnection());
                    cdr.setPort(currCall.getRemotePort());
                    // Replaces the provisional CDR that makeCall attached to this call.
                    currCall.setCdr(cdr);
                }
            } else {
                setCallState(TeCallStates.DEACTIVATING);
                sipCall.dialog().reInviteWithNewMediaAttribute(SdpAttributes.INACTIVE);
            }
            break;
        case INACTIVE:
            // A sendonly remote SDP means the peer has taken the floor; setCallState's INACTIVE to
            // ACTIVE_IN branch then plays the receive tone or ends the call during a group-call
            // send.
            if (sipCall.remoteSdp().hasMediaAttribute(SdpAttributes.SENDONLY)) {
                setCallState(TeCallStates.ACTIVE_IN);
                if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enableCDR)) {
                    CDR cdr = new CDR(CDRLoger.getUniqueCallID());
                    cdr.setProfileID(TEChannelManager.getCurrentProfileID());
                    cdr.setCallState(CDRCallState.START);
                    cdr.setCallType(CDRCallType.PrivateCall);
                    cdr.setStartTime(System.currentTimeMillis());
                    cdr.setStartCallMode(CDRStartCallMode.PLAYED);
                    cdr.setCallDirection(CDRCallDirection.RECEIVE);
                    cdr.setDestinationIP(currCall.getLocalIPFromConnection());
                    cdr.setSourceIP(currCall.getRemoteIPFromConnection());
                    cdr.setPort(currCall.getLocalPort());
                    currCall.setCdr(cdr);
                }
            }
            break;
        case INVITED:
            setCallState(TeCallStates.ACTIVE_IN);
            if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enableCDR)) {
                CDR cdr = new CDR(CDRLoger.getUniqueCallID());
                cdr.setProfileID(TEChannelManager.getCurrentProfileID());
                cdr.setCallState(CDRCallState.START);
                cdr.setCallType(CDRCallType.PrivateCall);
                cdr.setStartTime(System.currentTimeMillis());
                cdr.setStartCallMode(CDRStartCallMode.PLAYED);
                cdr.setCallDirection(CDRCallDirection.RECEIVE);
                cdr.setDestinationIP(currCall.getLocalIPFromConnection());
                cdr.setSourceIP(currCall.getRemoteIPFromConnection());
                cdr.setPort(currCall.getLocalPort());
                currCall.setCdr(cdr);
            }
            // The receive tone is played here because the INVITED to ACTIVE_IN transition has no
            // tone in setCallState.
            PhoneAudioHelper.getInstance().playTone(TONE_TYPE.CALL_RECEIVE_TONE, false);
            break;
        case ACTIVE_IN:
            if (sipCall.remoteSdp().hasMediaAttribute(SdpAttributes.INACTIVE)) {
                // Moving from ACTIVE_IN to INACTIVE makes setCallState play the floor-release tone
                // and arm the callee's hang timer.
                setCallState(TeCallStates.INACTIVE);

                // The CDR is paused rather than ended, and it gets the receiver's packet counts
                // when a receiver exists.
                CDR cdr = currCall.getCdr(); // CDR update for pause state
                if (cdr != null) {
                    cdr.setCallState(CDRCallState.PAUSE);
                    cdr.setCallType(CDRCallType.PrivateCall);
                    cdr.setEndTime(System.currentTimeMillis());
                    cdr.setEndCallMode(CDREndCallMode.NORMAL);
                    RtpReceiver receiver = audioManager.getReceiver();
                    if (receiver != null) {
                        cdr.setReceivedPackets(receiver.getReceivedPacketCount());
                        cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
                        cdr.setLostPackets(receiver.getLostPacketCount());
                    }
                    CDRLoger.updateLog(cdr);
                }
            }
            break;
        case DEACTIVATING:
            setCallState(TeCallStates.INACTIVE);
            // Must come after setCallState, which clears the flag; in the other order the hang
            // timer would fire with the flag false and leave the call open.
            sessionExpired = true;
            log("start caller's pvtHangTimer timeout=" + pvtHangTimeout);
            // Replacing the field drops the only reference to the previous timer, so clean() is
            // called on it first.
            pvtHangTimer.clean(); // to be prepared for new call session
            pvtHangTimer = new DTimer(pvtHangTimeout, TIMER_PVT_HANG_TIME_ID, this);
            
            CDR cdr = currCall.getCdr(); // CDR update for end state
            if (cdr != null) {
                cdr.setCallState(CDRCallState.END);
                cdr.setEndTime(System.currentTimeMillis());
                cdr.setEndCallMode(CDREndCallMode.NORMAL);
                cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
            }
            break;
        default:
        }
    }

    /**
     * Runs when the release re-INVITE ends with the call suspended. If the button was pressed
     * again meanwhile, the floor is retaken at once with a sendonly re-INVITE; otherwise the hang
     * timer is armed. Passing through INACTIVE from DEACTIVATING triggers neither side effect of
     * setCallState.
     */
    @Override
    public void onCallSuspended(final SipCall sipCall) {
        log("onCallSuspended: PTT call state is " + teCallState);
        switch (teCallState) {
        case DEACTIVATING:
            setCallState(TeCallStates.INACTIVE);
            if (TEStateMachine.getInstance().isPrivateCallButtonPressed()) {
                setCallState(TeCallStates.INVITING);
                sipCall.dialog().reInviteWithNewMediaAttribute(SdpAttributes.SENDONLY);
            } else {
                // Set after both setCallState calls, for the same reason as in onCallEstablished.
                sessionExpired = true;
                log("start pvtHangTimer (1) timeout=" + pvtHangTimeout);
                pvtHangTimer.clean(); // to be prepared for new call session
                pvtHangTimer = new DTimer(pvtHangTimeout, TIMER_PVT_HANG_TIME_ID,
                        this);
            }
            break;
        default:
        }
    }

    /**
     * Handles a new incoming INVITE. It is accepted only when private calls are enabled, the
     * client is not muted, and the TE state machine is idle or receiving a group call, and only
     * when there is no current call or it has ENDED. Accepting builds a SipCall, answers 200 with
     * a fresh offer, notifies the listener and enters INVITED. Every other case answers 486 and
     * records the rejection in a CDR.
     */
    public void onInviteRequest(SipRequest sipRequest,
            SipConnectionInterface sipConnection) {
        if (currCall == null)
            log("Incoming Private Call, currCall = null");
        else
            log("Incoming Private Call, currCallState = " + currCall.getCallState());
        if (!WPhone.getProfile().getBoolean(
                TEConfiguration.ProfileConfigs.disablePrivateCall)
                && !TEStateMachine.isClientMuted()
                && (TEStateMachine.getCurrentState() == TEState.PC_IDLE
                || TEStateMachine.getCurrentState() == TEState.GC_IDLE
                || TEStateMachine.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING
                || TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING)) {
            //accept call
            if (currCall == null || currCall.getCallState() == SipCall.SipCallStates.ENDED) {
                try {
                    currCall = new SipCall(true, sipRequest, this,
                            sipConnection, _sipStack,
                            sdpManager, audioManager);
                    // The 200 is built from the call's original INVITE and carries a new local
                    // offer from sdpManager.
                    currCall.acceptCall(_sipStack.response200(currCall.originalInvite()), sdpManager.newOffer());
                    userInterface.onUaCallIncoming(currCall);
                    this.setCallState(TeCallStates.INVITED);
                } catch (SipClientTransactionFailure scf) {
                    scf.printStackTrace();
                } catch (SipServerTransactionFailure sct) {
                    sct.printStackTrace();
                }
            } else { //busy
                log("Busy on receiving pc call");
                // 486 is the SIP Busy Here status; here the existing call's CDR, not a new one,
                // records the rejection.
                SipResponse response = sipRequest.response(486);
                CDR cdr = currCall.getCdr(); // CDR update for rejected end state
                if (cdr != null) {
                    cdr.setCallState(CDRCallState.END);
                    cdr.setCallType(CDRCallType.PrivateCall);
                    cdr.setEndTime(System.currentTimeMillis());
                    cdr.setEndCallMode(CDREndCallMode.REJECTED_DEVICE_BUSY);
                    CDRLoger.updateLog(cdr);
                }
                // One Supported header per supported method, so with the four methods set in the
                // constructor the response carries four headers.
                for (SipMethods methodId : _sipStack.supportedMethods())
                    response.appendHeader(new SipHeader(SipHeaders.SUPPORTED,
                            "" + methodId));
                try {
                    // The response is handed to a new server transaction kept in the field; a
                    // failure is only logged.
                    serverTransaction = new SipServerTransaction(
                            sipRequest, response, sipConnection, this);
                } catch (SipServerTransactionFailure e) {
                    logErr("SipServerTransactionFailure");
                }
            }
        } else {
            log("Busy on making call or disablePrivateCall is "
                    + WPhone.getProfile().getBoolean(
                            TEConfiguration.ProfileConfigs.disablePrivateCall)
                    + " for Profile ID: "
                    + TEChannelManager.getCurrentProfileID());
            // A new CDR is written only when CDR logging is enabled, since no call object exists
            // for this rejection.
            SipResponse response = sipRequest.response(486);

            if (WPhone.getProfile().getBoolean(
                    TEConfiguration.ApplicationConfigs.enableCDR)) {
                CDR cdr = new CDR(CDRLoger.getUniqueCallID());
                cdr.setStartTime(System.currentTimeMillis());
                cdr.setProfileID(TEChannelManager.getCurrentProfileID());
                cdr.setSourceIP(sipConnection.remoteIp());
                cdr.setDestinationIP(sipConnection.localIp());
                cdr.setPort(sipConnection.remotePort());
                cdr.setCallDirection(CDRCallDirection.RECEIVE);
                cdr.setCallType(CDRCallType.PrivateCall);
                cdr.setCallState(CDRCallState.END);
                cdr.setStartCallMode(CDRStartCallMode.MISSED);
                cdr.setCallType(CDRCallType.PrivateCall);
                cdr.setEndTime(System.currentTimeMillis());
                // Checked in order: muted wins over coexistence, and busy is the fallback; the end
                // mode is busy in all three cases.
                if (TEStateMachine.isMuted()) {
                    cdr.setMissedCallReason(CDREndCallMode.MUTED);
                } else if (TEStateMachine.isCoexist()) {
                    cdr.setMissedCallReason(CDREndCallMode.VOICE_COEX);
                } else {
                    cdr.setMissedCallReason(CDREndCallMode.REJECTED_DEVICE_BUSY);
                }
                cdr.setEndCallMode(CDREndCallMode.REJECTED_DEVICE_BUSY);
                CDRLoger.updateLog(cdr);
            }

            for (SipMethods methodId : _sipStack.supportedMethods())
                response.appendHeader(new SipHeader(SipHeaders.SUPPORTED, ""
                        + methodId));
            try {
                serverTransaction = new SipServerTransaction(sipRequest,
                        response, sipConnection, this);
            } catch (SipServerTransactionFailure e) {
                logErr("SipServerTransactionFailure");
            }
        }
    }

    @Override
    public SipCall activeCall() {
        return null;
    }

    @Override
    public void suspendCall(SipCall callToSuspend) {

    }

    /**
     * Acts only when a current call exists, callToEnd is non-null, and the current call's id is
     * null or equals callToEnd's id ignoring case. It then clears both hang timers before ending
     * the call, and skips endCall if the call has already ended.
     */
    @Override
    public void endCall(SipCall callToEnd) {
        if (currCall != null) {
            String id = currCall.id();
            if (callToEnd != null
                    && (id == null || id
                            .equalsIgnoreCase(callToEnd.id()))) {
                if (currCall != null) {
                    cleanAllTimers();
                    if (currCall.isCallEnded() == false) {
                        logDbg("Ending call " + currCall.id());
                        currCall.endCall();
                    }
                }
            }
        }
    }

    @Override
    public void acceptCall(SipCall callToAccept) {
    }

    @Override
    public void resumeCall(SipCall callToResume) {
    }

    @Override
    public void parkCall(SipCall callToPark) {
    }

    @Override
    public void makeTransferCall(SipCall fromCall, String number) {
    }

    @Override
    public void makeTransferCall(SipCall fromCall, SipCall toCall) {
    }

    @Override
    public void addPresenceSubscription(String userInfo) {
    }

    @Override
    public String statusString() {
        return null;
    }

    @Override
    public String policyProfile() {
        return null;
    }

    /**
     * Transports are halted before the agent itself.
     */
    @Override
    public void halt() {
        haltTransports();
        haltMe();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void log(String text) {
        Log.sip.inf(text, "" + Log.Module.TEA);
    }

    /**
     * Copies exactly len bytes because the supplied buffer may be longer than the datagram, then
     * routes each complete message from the packetizer. A request passing validateRequest goes to
     * an existing server transaction (a retransmission), then to a matching dialog (an in-dialog
     * request such as a re-INVITE or BYE), then to onRequest. A response goes to its client
     * transaction or dialog, or is dropped. An exception stops the rest of the batch.
     */
    @Override
    public void onNewData(Connection netConnection, byte[] messageStream, int len) {
        log("Received " + len + " bytes from connection "
                + netConnection.getTransport().toString() + "   Connection ID"
                + netConnection.getId());
        // The first log line above is written even when the data is then dropped here.
        if (!isRunning())
            return;
        if (state == SipUserAgentStates.TERMINATED)
            return;
        log("Received " + len + " bytes from connection "
                + netConnection.getTransport().toString());
        byte[] message = new byte[len];
        System.arraycopy(messageStream, 0, message, 0, len);
        // Each datagram is tagged with a SipConnection wrapper so every message it yields carries
        // the connection it came on.
        _sipPacketizer.addMessage(message, new SipConnection(netConnection, TeamExpressUserAgent.this));
        try {
            for (SipMessage sipMessage : _sipPacketizer) {
                _sipConnection = sipMessage.sipConnection();
                log("Received SIP message [" + sipMessage.startLine() + "]");
                logDbg("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n"
                                + sipMessage
                                + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n");
                if (sipMessage.isRequest()) {
                    SipRequest sipRequest = (SipRequest) sipMessage;
                    if (validateRequest(sipRequest, _sipConnection)) {
                        SipHeaderVia via = sipRequest.headerVia();
                        // handling NAT
                        if (via != null) {
                            String headerViaHost = via.host();
                            // When the Via host is not a literal IP address or differs from the
                            // packet's source address, the source address is added as the received
                            // parameter, so replies go where the packet actually came from behind
                            // NAT.
                            if (!Helper.validateIpAddress(headerViaHost)
                                    || !headerViaHost.equals(_sipConnection.remoteIp())) {
                                via.setParameter(SipParameters.RECEIVED, _sipConnection.remoteIp());
                            }
                        }

                        // This local variable shadows the serverTransaction field, which is left
                        // untouched.
                        SipServerTransactionInterface serverTransaction = SipServerTransaction
                                .serverTransaction(sipRequest);
                        if (serverTransaction != null) {
                            log("Found existing server transaction "
                                    + serverTransaction);
                            serverTransaction.onRequest(sipRequest, _sipConnection);
                            continue;
                        }

                        log("Existing server transaction not found.");
                        SipDialog dialog = SipDialog.dialog(sipMessage);
                        if (dialog != null) {
                            log("Found dialog " + dialog.id());
                            dialog.onRequest(sipMessage, _sipConnection);
                            continue;
                        }
                        log("Existing dialog not found.");
                        onRequest(sipRequest, _sipConnection);
                    }
                } else {
                    SipResponse sipResponse = (SipResponse) sipMessage;
                    SipClientTransactionInterface clientTransaction = SipClientTransaction
                            .clientTransaction(sipResponse);
                    if (clientTransaction != null) {
                        log("Found existing client transaction "
                                + clientTransaction);
                        clientTransaction.onResponse(sipResponse, _sipConnection);
                        continue;
                    }

                    log("Existing client transaction not found.");
                    SipDialog dialog = SipDialog.dialog(sipMessage);
                    if (dialog != null) {
                        log("Found dialog " + dialog.id());
                        dialog.onResponse(sipResponse, _sipConnection);
                        continue;
                    }
                    log("Existing dialog not found.");
                    logErr("Ignoring unrecognized response.");
                }
            }
        } catch (Exception e) {
            logErr("Exception on processing new message : " + e.toString());
            Log.sip.pe(e);
        }

    }

    /**
     * Only requests with no matching transaction or dialog reach here. INVITE goes to
     * onInviteRequest; ACK gets no reply because SIP never answers ACK; a BYE or CANCEL gets 481,
     * Call/Transaction Does Not Exist. An unsupported method gets 405, Method Not Allowed, listing
     * the supported methods. Exceptions are logged and swallowed.
     */
    public void onRequest(Object _sipRequest,
            SipConnectionInterface sipConnection) {
        try {
            SipRequest sipRequest = (SipRequest) _sipRequest;
            log("Received " + sipRequest.methodName()
                    + " request from connection " + sipConnection);
            SipMethods method = sipRequest.method();
            if (_sipStack.isMethodSupported(method)) {
                switch (method) {
                case INVITE:
                    onInviteRequest(sipRequest, sipConnection);
                    break;
                default:
                    if (method != SipMethods.ACK) {
                        serverTransaction = new SipServerTransaction(
                                sipRequest, sipRequest.response(481),
                                sipConnection, TeamExpressUserAgent.this);
                    }
                }
            } else {
                logErr("Method is not supported");
                SipResponse response = sipRequest.response(405);
                for (SipMethods methodId : _sipStack.supportedMethods())
                    response.appendHeader(new SipHeader(SipHeaders.SUPPORTED,
                            "" + methodId));
                serverTransaction = new SipServerTransaction(sipRequest,
                        response, sipConnection, TeamExpressUserAgent.this);
            }
        } catch (Exception ex) {
            Log.sip.pe(ex);
        }
    }

    @Override
    protected void logDbg(String text) {
        Log.sip.dbg(text, "" + Log.Module.TEA);
    }

    @Override
    protected void logErr(String text) {
        Log.sip.err(text, "" + Log.Module.TEA);
    }

    /**
     * Every change to teCallState passes through here. Two transitions have side effects:
     * ACTIVE_IN to INACTIVE plays the floor-release tone and arms the callee's hang timer, and
     * INACTIVE to ACTIVE_IN plays the receive tone. The new state is stored only after these, and
     * then the listener is notified with currCall.
     */
    private void setCallState(TeCallStates newState) {
        logDbg("PTT call state changed from " + teCallState + " to " + newState);
        sessionExpired = false;
        if (teCallState == TeCallStates.ACTIVE_IN
                && newState == TeCallStates.INACTIVE) {
            PhoneAudioHelper.getInstance().playTone(TONE_TYPE.FLOOR_RELEASE_TONE, false);
            sessionExpired = true;
            log("start callee's pvtHangTimer timeout=" + pvtHangTimeout);
            pvtHangTimer.clean(); // to be prepared for new call session
            pvtHangTimer = new DTimer(pvtHangTimeout, TIMER_PVT_HANG_TIME_ID,
                    this);
        } else if (teCallState == TeCallStates.INACTIVE
                && newState == TeCallStates.ACTIVE_IN) {
            // If the peer takes the floor while this device is sending in a group call, the
            // private call is ended; the state still becomes ACTIVE_IN and the listener is still
            // notified.
            if (TEStateMachine.getCurrentState() == TEState.GC_SENDING) { //if receive pc around gc sending, end this pc
                getCurrCall().endCall();
            } else {
                PhoneAudioHelper.getInstance().playTone(TONE_TYPE.CALL_RECEIVE_TONE, false);
            }
        }

        teCallState = newState;
        userInterface.onCallStatusChanged(currCall);
    }

    /**
     * Reports NEW whenever there is no current call, even if teCallState still holds an older
     * value such as ENDED after removeCurrCall.
     */
    public TeCallStates getCurrentCallState() {
        if (currCall != null) {
            return teCallState;
        } else {
            return TeCallStates.NEW;
        }
    }

    @Override
    public RThread getRThread() {
        return thread;
    }

    /**
     * The hang timer ends the call only if it is still INACTIVE with the flag set. For example, a
     * timer armed on release, followed by a button press that moves the call to INVITING, finds
     * the flag cleared by setCallState and does nothing. With no call, the flag is simply cleared.
     */
    @Override
    public void onTimerExpired(int timerId) {
        switch (timerId) {
        case TIMER_PVT_HANG_TIME_ID:
            if (currCall == null) {
                logDbg("onTimerExpired: pvtHangTimer fired for call=null ");
                sessionExpired = false;
                return;
            }
            logDbg("onTimerExpired: pvtHangTimer fired for call "
                    + currCall.id());
            if (teCallState == TeCallStates.INACTIVE && sessionExpired) {
                currCall.endCall();
            } else {
                sessionExpired = false;
            }
            break;
        default:
            break;
        }
    }

    public SipCall getCurrCall() {
        return currCall;
    }

    /**
     * Terminates and forgets the current call and returns whether one existed; teCallState is not
     * changed.
     */
    public boolean removeCurrCall() {
        boolean ret = false;
        if (currCall != null) {
            ret = true;
            currCall.terminate();
            currCall = null;
        }
        return ret;
    }

    /**
     * Clears both the local hang timer and the state machine's PCHangTimer, so neither can end a
     * call that is being ended or replaced.
     */
    public void cleanAllTimers() {
        pvtHangTimer.clean();
        TEStateMachine.getInstance().stopTimer(TETimerID.PCHangTimer);
        logDbg("clean timers - pvtHangTimer");
    }

    @Override
    public void sendSms(String target, String messageId, String message) {
    }

    @Override
    public void processCurrentWifiZone(int zone) {
    }
    
    @Override
    public SipConnectionInterface sipConnection(SipUri uri) {
        return null;
    }
}
