/*
 * Keeps the state of one SIP dialog, from either end of the call. One constructor builds it on the
 * answering side: it sends the final response, with an SDP answer, and waits for the ACK. The
 * other builds it on the calling side after a 2xx: it checks the tags and sends the ACK at once.
 * Dialogs are registered in a static map under "Call-ID+localTag+remoteTag", which the static
 * lookup rebuilds from incoming messages. Requests go through onRequest, which checks CSeq order
 * and moves the state NEW, ESTABLISHED, TERMINATING, TERMINATED. Responses to requests this dialog
 * sends (re-INVITE, BYE) arrive through onResponseFromClientTransaction, and reaching TERMINATED
 * removes the dialog from the map.
 */
package com.symbol.wsm.android.sip.stack;

import com.symbol.sip.SipClientTransaction;
import com.symbol.sip.SipServerTransaction;
import com.symbol.sip.SipStack;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.exceptions.SipClientTransactionFailure;
import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.interfaces.SipClientTransactionListenerInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipServerTransactionListenerInterface;
import com.symbol.sip.parser.SipHeader;
import com.symbol.sip.parser.SipMessage;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderSessionExprires;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.wsm.android.sdp.stack.SdpAttribute;
import com.symbol.wsm.android.sdp.stack.SdpAttributes;
import com.symbol.wsm.android.sdp.stack.SdpHeaderMediaDescription;
import com.symbol.wsm.android.sdp.stack.SdpHeaderOrigin;
import com.symbol.wsm.android.sdp.stack.SdpManager;
import com.symbol.wsm.android.sdp.stack.SdpMessage;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.tools.DTimer;
import com.symbol.wsm.android.tools.DTimerListener;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.RThread;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One object receives three kinds of event: responses to the requests it sends, requests and ACKs
 * routed to it by server transactions, and expiry of its ACK timer. Every event changes the shared
 * state field, and the SipCall owner is told about the changes through onDialogEstablished,
 * onDialogTerminated and onFailedResponse.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class SipDialog
implements SipClientTransactionListenerInterface, SipServerTransactionListenerInterface, DTimerListener
{
	/**
	 * NEW is the answering side waiting for its ACK. TERMINATING means either a BYE is outstanding
	 * (clientTransaction set) or a hang-up is waiting for the ACK (clientTransaction null).
	 * TERMINATED unregisters the dialog.
	 */
	@SuppressWarnings("JavaDoc")
	enum SipDialogStates { NEW, ESTABLISHED, TERMINATING, TERMINATED }
//-------------------------------------------------------------------------------------------------


	private static HashMap<String, SipDialog> allDialogs = new HashMap<>();
    /**
     * The thread that builds the dialog is returned by getRThread; the cast throws
     * ClassCastException if that thread is not an RThread.
     */
    private final RThread _myThread = (RThread) Thread.currentThread();

	/**
	 * Empty unless the INVITE or its final response carried Record-Route; appended to every
	 * request built by newRequest and to every ACK.
	 */
	private ArrayList<SipUri> routes = new ArrayList<>();
	/**
	 * Last CSeq number this side used; newRequest pre-increments it, so after an INVITE with CSeq
	 * 1 the next BYE carries 2.
	 */
	private int localCSeq = 0;
	/**
	 * Highest CSeq number accepted from the peer; onRequest rejects non-ACK requests that do not
	 * exceed it.
	 */
	private int remoteCSeq = 0;
	private SipDialogStates state = SipDialogStates.NEW;

	/**
	 * Most recent request sent by this dialog. Null means none was sent, which onRequest and
	 * onTimerExpired use to recognise a hang-up still waiting for the ACK.
	 */
	private SipClientTransaction clientTransaction;
	private SipServerTransaction serverTransaction;
	private DTimer timerCustom = null;

	/**
	 * Kept exactly as received on the original exchange. Unlike localUser and remoteUser, these
	 * are not swapped by role.
	 */
	private final SipHeaderFrom headerFrom;
	private final SipHeaderTo headerTo;
	private SipCall dialogUser;
	/**
	 * Our identity, given the FROM header type so newRequest can use it directly as the From of
	 * requests we send; remoteUser plays the same part for the To.
	 */
	private SipUriHeader localUser;
	private SipUriHeader remoteUser;
	private SipHeader callIdHeader;
	/**
	 * remoteContact is the Request-URI for every request built by newRequest, and onRequest
	 * replaces it whenever an in-order request carries a Contact.
	 */
	private SipUriHeader localContact;
	private SipUriHeader remoteContact;
	/**
	 * Our SDP. reInviteWithNewMediaAttribute edits it in place, and a re-INVITE answer may share
	 * the same object.
	 */
	private SdpMessage mySdpOffer;
	private String localMediaPort;
	private long localSessionId;
	/**
	 * Raised by one before each re-offer or re-answer, so the peer sees a changed origin version.
	 */
	private long localSessionVersion;
	private SdpMessage otherPartySdp;
	private SdpMessage mySdpAnswer;
	/**
	 * The key in allDialogs, or "" when no Call-ID was available.
	 */
	private final String id;

	private SipConnectionInterface _sipConnection;
	private SipStack sipManager;
	private SdpManager sdpManager;
//-------------------------------------------------------------------------------------------------

	public SipDialog(SipRequest inviteRequest, SipResponse finalResponse, SdpMessage sdpOffer,
                      SipCall dialogUser,
                      SipConnectionInterface sipConnection,
                      SipStack sipManager,
                      SdpManager sdpManager
	)
    throws SipServerTransactionFailure
    {
		// We are UAS
		headerFrom = inviteRequest.headerFrom();
		// The To of our final response carries our own tag, which the INVITE's To lacks, so it
		// comes from the response.
		headerTo = finalResponse.headerTo();
		// The header types are swapped: our identity, taken from the response's To, is typed FROM
		// because it becomes the From of requests this side sends later.
		localUser = new SipUriHeader(SipHeaders.FROM, finalResponse.headerValue(SipHeaders.TO));
		remoteUser = new SipUriHeader(SipHeaders.TO, inviteRequest.headerValue(SipHeaders.FROM));
        SipHeaderCSeq cseq = inviteRequest.headerCSeq();
		// A missing CSeq is treated as 1, so ACK numbers are still compared against a value.
		if (cseq != null) remoteCSeq = cseq.sequenceNumber();
		else remoteCSeq = 1;
		callIdHeader = inviteRequest.headerCallId();
		localContact = finalResponse.headerContact();
		remoteContact = inviteRequest.headerContact();
		mySdpOffer = sdpOffer;

		// SDP is set up only when an offer was supplied; otherwise finalResponse goes out with
		// whatever body it already has.
		if (mySdpOffer != null)
        {
            localMediaPort = "0";
            localSessionId = 0;
            SdpHeaderMediaDescription desc = mySdpOffer.headerMediaDescription();
            SdpHeaderOrigin orig = mySdpOffer.headerOrigin();

            // The media port is taken only when both the media and origin lines are present;
            // otherwise it stays "0".
            if (desc != null && orig != null)
			{
				localMediaPort = desc.mediaPort();
				localSessionId = orig.sessionId();
			}
			// Session id and version come from the origin line, or are zero without one.
			if (orig != null)
            {
				localSessionId = orig.sessionId();
				localSessionVersion = orig.sessionVersion();
			}
            else
            {
                localSessionId = 0;
				localSessionVersion = 0;
			}
			// A body in the INVITE is treated as the peer's offer, and sdpManager derives our
			// answer from it using our session id, version and port.
			if (inviteRequest.bodyLength() > 0)
            {
				otherPartySdp = SdpMessage.createFromMessageString(inviteRequest.bodyAsString());
				if (otherPartySdp != null)
				{
					mySdpAnswer = sdpManager.newAnswer(otherPartySdp, localSessionId, localSessionVersion, localMediaPort);
				}
			}
            else
            {
                // With no offer in the INVITE, our own SDP goes into the 200 as the offer, and the
                // peer's answer is expected in the ACK (see the NEW branch of onRequest).
                mySdpAnswer = mySdpOffer;
            }
			finalResponse.setBody(mySdpAnswer);
		}
		if (callIdHeader != null)
        {
			// For Call-ID "abc", our tag "x" and the peer's tag "y", the key is "abc+x+y".
			// dialog() builds the same key for an incoming request from its To tag and From tag.
			id = callIdHeader.value() + "+" +
			     localUser.parameterValue(SipParameters.TAG) + "+" +
			     remoteUser.parameterValue(SipParameters.TAG);
		}
        else
        {
            id = "";
        }
		this.dialogUser = dialogUser;
		_sipConnection = sipConnection;
        this.sipManager = sipManager;
        this.sdpManager = sdpManager;
        // Without Record-Route the route list stays empty, so requests go straight to
        // remoteContact.
        if(inviteRequest.hasHeader(SipHeaders.RECORD_ROUTE))
        {
            routes = inviteRequest.recordRoutes();
        }
		// Registered before the response is sent, so that the ACK it provokes can already be
		// matched by dialog().
		allDialogs.put(id, this);
		log("Created server dialog " + id);
		// Now send final response
		SipServerTransactionInterface serverTransaction = SipServerTransaction.serverTransaction(inviteRequest);
		if (serverTransaction != null)
        {
			serverTransaction.setTransactionUser(this);
			serverTransaction.sendResponse(finalResponse);
		}
		// The timer lets onTimerExpired end the dialog if it is still NEW, or hung up, without an
		// ACK.
		timerCustom = new DTimer(10.0, 1, this);
	}

	public SipDialog(SipRequest inviteRequest, SipResponse finalResponse,
                     SipCall dialogUser,
                     SipConnectionInterface sipConnection,
                     SipStack sipManager,
                     SdpManager sdpManager
	)
    {
		// We are UAC
		headerFrom = inviteRequest.headerFrom();
		// The 2xx's To carries the remote tag.
		headerTo = finalResponse.headerTo();
		localUser = inviteRequest.headerFrom();
		remoteUser = finalResponse.headerTo();
		callIdHeader = inviteRequest.headerCallId();
        // On these early exits the dialog is never registered and stays NEW, and the owner is told
        // it ended before the constructor returns. The dialogUser field is not yet set, so the
        // parameter is used.
        if (localUser == null || remoteUser == null)
        {
            id = "";
            logErr("localUser is null or remoteUser is null");
            dialogUser.onDialogTerminated(this);
            return;
        }
		String loc_tag = localUser.parameterValue(SipParameters.TAG);
		SipHeaderFrom final_resp_from = finalResponse.headerFrom();

        // Our From tag and the response's From are needed for the tag match further down.
        if (loc_tag == null || final_resp_from == null)
        {
            id = "";
            logErr("localUser tag is null or remoteUser is null");
            dialogUser.onDialogTerminated(this);
            return;
        }
		if (callIdHeader != null)
        {
			id = callIdHeader.value() + "+" +
			     localUser.parameterValue(SipParameters.TAG) + "+" +
			     remoteUser.parameterValue(SipParameters.TAG);
		}
        else
        {
            // An empty Call-ID header is stored so that newRequest still has one to set; the
            // dialog is keyed under "".
            callIdHeader = new SipHeaderCallId("");
            id = "";
        }
		// The 2xx must carry a remote tag, and its From tag must equal ours. For example, an
		// INVITE tagged "x" is accepted only if the response's From tag is also "x". The id is
		// already computed but is not registered on failure.
		if (!remoteUser.hasParameter(SipParameters.TAG) ||
			!loc_tag.equals(final_resp_from.parameterValue(SipParameters.TAG))
		)
        {
			logErr("No tag in To header or From tags do not match");
			dialogUser.onDialogTerminated(this);
			return;
		}
		SipHeaderCSeq cseq = inviteRequest.headerCSeq();
		// Defaults to 1 when the INVITE has no CSeq, so the first in-dialog request uses 2.
		localCSeq = 1;
		if (cseq != null)
        {
			localCSeq = cseq.sequenceNumber();
		}
		localContact = inviteRequest.headerContact();
		remoteContact = finalResponse.headerContact();
		_sipConnection = sipConnection;
		this.dialogUser = dialogUser;
        this.sipManager = sipManager;
        this.sdpManager = sdpManager;
		// The dialog is registered and ESTABLISHED before the ACK goes out, so responses that come
		// back right away can find it.
		allDialogs.put(id, this);
		setState(SipDialogStates.ESTABLISHED);

        // The route set must be in place before sendAck, which appends it to the ACK.
        if(finalResponse.hasHeader(SipHeaders.RECORD_ROUTE))
        {
            routes = finalResponse.recordRoutes();
        }

		sendAck(inviteRequest, finalResponse);
		// Our offer is recovered from the INVITE we sent.
		mySdpOffer = SdpMessage.createFromMessageString(inviteRequest.bodyAsString());

		if (mySdpOffer != null)
        {
			localMediaPort = "";
            SdpHeaderMediaDescription desc = mySdpOffer.headerMediaDescription();
			if (desc != null) localMediaPort = desc.mediaPort();
			SdpHeaderOrigin orig = mySdpOffer.headerOrigin();
			if (orig != null)
            {
				localSessionId = orig.sessionId();
				localSessionVersion = orig.sessionVersion();
			}
            else
            {
				localSessionId = 0;
				localSessionVersion = 0;
			}
			// The peer's answer is parsed only if the 2xx declares a Content-Type.
			if (finalResponse.hasHeader(SipHeaders.CONTENT_TYPE))
            {
				otherPartySdp = SdpMessage.createFromMessageString(finalResponse.bodyAsString());
			}
			log("Created client dialog " + id);
			// The owner hears of the dialog only when both SDPs and both contacts exist; otherwise
			// it stays ESTABLISHED without notice.
			if (otherPartySdp != null && mySdpOffer != null && localContact != null && remoteContact != null)
            {
				this.dialogUser.onDialogEstablished(SipDialog.this, mySdpOffer, otherPartySdp);
			}
		}
        else
        {
			// Without our offer, default media values are used and the owner gets no
			// onDialogEstablished from this constructor.
			localMediaPort = "0";
			localSessionId = 0;
			localSessionVersion = 0;
			if (finalResponse.hasHeader(SipHeaders.CONTENT_TYPE))
            {
				otherPartySdp = SdpMessage.createFromMessageString(finalResponse.bodyAsString());
			}
			logErr("mySdpOffer missed! Use empty!");
		}
	}
    //---------------------------------------------------------------------------------------------

	public static SipDialog dialog(SipMessage sipMessage)
    {
        // Rebuilds a dialog key from a message. For a request the To tag is ours; for a response
        // (to a request we sent) the From tag is ours. Missing headers contribute "".
        String callId;
        String localTag;
        String remoteTag;
        SipHeaderCallId id = sipMessage.headerCallId();
        if (id != null) callId = id.value();
        else callId = "";

		// Example: an incoming BYE with To tag "x", From tag "y" and Call-ID "abc" looks up
		// "abc+x+y", which is the key either constructor stores.
		if (sipMessage.isRequest())
		{
		    SipHeaderTo to = sipMessage.headerTo();
		    if(to != null) localTag = to.tag();
			else localTag = "";

			SipHeaderFrom from = sipMessage.headerFrom();
			if(from != null) remoteTag = from.tag();
			else remoteTag = "";
		}
        else
        {
            SipHeaderFrom from = sipMessage.headerFrom();
            if(from != null) localTag = from.tag();
            else localTag = "";

            SipHeaderTo to = sipMessage.headerTo();
            if(to != null) remoteTag = to.tag();
            else remoteTag = "";
        }
		return allDialogs.get(callId + "+" + localTag + "+" + remoteTag);
	}
    //---------------------------------------------------------------------------------------------

	public SipHeaderFrom headerFrom()
	{
		return headerFrom;
	}
    //---------------------------------------------------------------------------------------------

	public SipHeaderTo headerTo()
	{
		return headerTo;
	}
    //---------------------------------------------------------------------------------------------

    @SuppressWarnings("unused")
	public SipCall dialogUser()
	{
		return dialogUser;
	}
    //---------------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	public String id()
	{
		return id;
	}
	//---------------------------------------------------------------------------------------------

	public SipUriHeader localUser()
	{
		return localUser;
	}
	//---------------------------------------------------------------------------------------------

	public void reInviteWithNewMediaAttribute(SdpAttributes attributeId)
	{
		// All four direction attributes are removed first, so the one added afterwards replaces
		// any earlier direction, e.g. SENDRECV becomes SENDONLY for hold.
		mySdpOffer.deleteMediaAttribute(SdpAttributes.SENDRECV);
		mySdpOffer.deleteMediaAttribute(SdpAttributes.RECVONLY);
		mySdpOffer.deleteMediaAttribute(SdpAttributes.SENDONLY);
		mySdpOffer.deleteMediaAttribute(SdpAttributes.INACTIVE);
		mySdpOffer.addMediaAttribute(new SdpAttribute(attributeId));
		// Example: version 3 becomes 4, so the peer treats the SDP as changed.
		localSessionVersion++;
		mySdpOffer.setSessionVersion(localSessionVersion);
        SipRequest request = newRequest(SipMethods.INVITE);
		// Session-Expires uses the interval and refresher from the SIP stack.
		request.appendHeader(new SipHeaderSessionExprires(sipManager.sessionInterval(), sipManager.getRefresher()));
		request.setBody(mySdpOffer);
		try {
			// This dialog is the listener, so the response returns to
			// onResponseFromClientTransaction. On failure only the stack trace is printed and the
			// state is unchanged.
			clientTransaction = new SipClientTransaction(request, _sipConnection, this);
		} catch (SipClientTransactionFailure ex) {
			ex.printStackTrace();
		}
	}
	//---------------------------------------------------------------------------------------------

	public SipUriHeader remoteContact()
	{
		return remoteContact;
	}
    //---------------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	public SipUriHeader remoteUser()
	{
		return remoteUser;
	}
    //---------------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	public String remoteUserDisplayName()
	{
		return remoteUser().displayName();
	}
    //---------------------------------------------------------------------------------------------

	public void terminateDialog()
	{
		// BYE is only sent from ESTABLISHED. A dialog still NEW is just marked TERMINATING, and
		// sends its BYE when the ACK comes.
		if (state == SipDialogStates.ESTABLISHED)
		{
			// newRequest consumes the next local CSeq number for this BYE.
			try
			{
				clientTransaction = new SipClientTransaction(newRequest(SipMethods.BYE), _sipConnection, this);
			}
			catch (SipClientTransactionFailure ex)
			{
				ex.printStackTrace();
				// No response can come to a BYE that was not sent, so the dialog ends here.
				setState(SipDialogStates.TERMINATED);
				dialogUser.onDialogTerminated(this);
				return;
			}
		}
		// After a BYE is created the state becomes TERMINATING; TERMINATED follows when any
		// response to it arrives. A call on an already TERMINATED dialog changes nothing.
		if (state != SipDialogStates.TERMINATED)
		{
			setState(SipDialogStates.TERMINATING);
		}
	}
    //---------------------------------------------------------------------------------------------

	private SipRequest newRequest(SipMethods methodId)
	{
		// We are UAC
		SipRequest result = new SipRequest(methodId, remoteContact.uri(), localUser);
		// Pre-increment: with localCSeq 2, this request carries 3 and localCSeq becomes 3.
		result.setHeader(new SipHeaderCSeq(methodId, ++localCSeq));
		result.setHeader(remoteUser);
		result.setHeader(callIdHeader);
		result.setHeader(localContact);
		// Route headers are appended in the order stored in routes.
		result.appendRoutes(routes);
		return result;
	}
    //---------------------------------------------------------------------------------------------

	public void sendAck(SipRequest request, SipResponse response)
	{
		// Any Route headers the built ACK carries are dropped and replaced by the dialog's own
		// route set, so the ACK takes the same path as other in-dialog requests.
		SipAckRequest result = new SipAckRequest(response, request);
		result.deleteHeader(SipHeaders.ROUTE);
		result.appendRoutes(routes);
		_sipConnection.sendRequest(result);
	}
    //---------------------------------------------------------------------------------------------

	@Override
	public void onRequestTimeOut(SipRequest sipRequest, SipClientTransaction clientTransaction)
	{
		// Terminate dialog
		setState(SipDialogStates.TERMINATED);
		// A timeout on any request this dialog sent, BYE or re-INVITE, ends the whole dialog.
		dialogUser.onDialogTerminated(this);
	}
    //---------------------------------------------------------------------------------------------

	public void onRequest(Object _sipRequest, SipConnectionInterface sipConnection)
	{
		try
        {
			SipRequest sipRequest = (SipRequest) _sipRequest;
            // We are UAS
            log("Received " + sipRequest.methodName() + " request from connection " + sipConnection.toString());
            logDbg("State=" + state);
            SipMethods method = sipRequest.method();
            SipHeaderCSeq req_cseq = sipRequest.headerCSeq();
            if(req_cseq == null)
            {
                logErr("onRequest() - no cseq!");
                return;
            }

            // A non-ACK request must have a higher CSeq number than the last one; an ACK must
            // reuse the number of the INVITE it acknowledges. Example with remoteCSeq 5: an INVITE
            // with 6 is accepted, then an ACK with 6; a repeated INVITE with 5 falls to the
            // out-of-order branch.
            if ((method != SipMethods.ACK && req_cseq.sequenceNumber() > remoteCSeq) ||
                (method == SipMethods.ACK && req_cseq.sequenceNumber() == remoteCSeq)
            )
            {
                remoteCSeq = req_cseq.sequenceNumber();
                if (sipRequest.hasHeader(SipHeaders.CONTACT))
                {
                    remoteContact = sipRequest.headerContact();
                }
                // TERMINATING with no client transaction means terminateDialog ran while still
                // NEW. Going back to ESTABLISHED lets terminateDialog actually send the BYE.
                if (state == SipDialogStates.TERMINATING && method == SipMethods.ACK && clientTransaction == null)
                {
                    // Hung up before this ACK came: the BYE that had to wait for it goes now.
                    setState(SipDialogStates.ESTABLISHED);
                    terminateDialog();
                }
                else if (state == SipDialogStates.NEW && method == SipMethods.ACK)
                {
                    // When our SDP went out as the offer in the 200, the peer's answer arrives in
                    // this ACK.
                    setState(SipDialogStates.ESTABLISHED);
                    if (sipRequest.bodyLength() > 0)
                    {
                        otherPartySdp = SdpMessage.createFromMessageString(sipRequest.bodyAsString());
                    }
                    if (otherPartySdp != null && remoteContact != null)
                    {
                        dialogUser.onDialogEstablished(this, mySdpAnswer, otherPartySdp);
                    }
                }
                else if (method == SipMethods.BYE)
                {
                    // The owner is told only if the dialog was live; a BYE arriving while NEW ends
                    // the dialog without notice.
                    if (state == SipDialogStates.ESTABLISHED || state == SipDialogStates.TERMINATING)
                    {
                        dialogUser.onDialogTerminated(this);
                    }
                    setState(SipDialogStates.TERMINATED);

                    // The 200 is sent after TERMINATED has removed the dialog from the map.
                    serverTransaction = new SipServerTransaction(sipRequest, sipRequest.response(200), sipConnection, this);
                }
                else if (state == SipDialogStates.ESTABLISHED)
                {
                    if (method == SipMethods.INVITE)
                    {
                        SipResponse response = sipRequest.response(200);
                        SdpMessage sdpAnswer;
                        response.appendHeader(localContact);

                        localSessionVersion++;
                        // sdpAnswer refers to the same object as mySdpOffer, so setting the
                        // version also changes the stored offer.
                        sdpAnswer = mySdpOffer;
                        sdpAnswer.setSessionVersion(localSessionVersion);

                        String v = sipRequest.headerValue(SipHeaders.CONTENT_TYPE);
                        // The comparison is exact, so a value with parameters, such as
                        // "application/sdp;x=1", is not taken as SDP and the stored SDP is
                        // returned instead.
                        if (v != null &&
                            sipRequest.hasHeader(SipHeaders.CONTENT_TYPE) &&
                            v.equals("application/sdp")
                        )
                        {
                            otherPartySdp = SdpMessage.createFromMessageString(sipRequest.bodyAsString());
                            if (otherPartySdp != null)
                            {
                                sdpAnswer = sdpManager.newAnswer(otherPartySdp, localSessionId, localSessionVersion, localMediaPort);
                            }
                        }
                        response.setBody(sdpAnswer);
                        serverTransaction = new SipServerTransaction(sipRequest, response, sipConnection, this);

                        if (otherPartySdp != null && remoteContact != null)
                        {
                            // The owner receives the renegotiated pair again after each accepted
                            // re-INVITE.
                            dialogUser.onDialogEstablished(this, sdpAnswer, otherPartySdp);
                        }
                    }
                    else if (method == SipMethods.ACK)
                    {
                        // This is the peer's answer when its re-INVITE carried no SDP and our 200
                        // made the offer.
                        String v = sipRequest.headerValue(SipHeaders.CONTENT_TYPE);
                        if (v != null &&
                                sipRequest.hasHeader(SipHeaders.CONTENT_TYPE) &&
                                v.equals("application/sdp")
                        )
                        {
                            otherPartySdp = SdpMessage.createFromMessageString(sipRequest.bodyAsString());
                            if (otherPartySdp != null && remoteContact != null)
                            {
                                dialogUser.onDialogEstablished(this, mySdpOffer, otherPartySdp);
                            }
                        }
                    }
                    else
                    {
                        // Other methods get no response from this branch.
                        logErr("Not implemented yet (289)");
                    }
                }
            }
            else
            {
                logErr("The request is out of order for dialog " + id);
                // ACKs get no response, so an out-of-order ACK is only logged; other requests get
                // 481.
                if (method != SipMethods.ACK)
                {
                    serverTransaction = new SipServerTransaction(sipRequest, sipRequest.response(481), sipConnection, this);
                }
            }
		}
		catch (SipServerTransactionFailure ex)
		{
			ex.printStackTrace();
		}
	}
    //---------------------------------------------------------------------------------------------

	public void onResponse(SipResponse sipResponse, SipConnectionInterface sipConnection)
	{
		log("Received " + sipResponse.methodName() + "response from connection " + sipConnection);

		int statusCode = sipResponse.statusCode();
		if (statusCode >= 200 && statusCode <= 299)
		{
			// This can be a repeated 200 OK. This can be because our ACK was lost.
			log("Retransmitting ACK request...");
			// The ACK is rebuilt from the owner's original INVITE and the repeated 2xx.
			SipRequest sipRequest = dialogUser.originalInvite();
			sendAck(sipRequest, sipResponse);
		}
		else
        {
			logErr("Ignoring this response");
		}
	}
    //---------------------------------------------------------------------------------------------

	@Override
	public void onResponseFromClientTransaction(int statusCode,
                                                SipResponse sipResponse,
                                                SipClientTransaction clientTransaction)
	{
		log("Received " + sipResponse.methodName() + " response from transaction " + clientTransaction);
		SipMethods method = sipResponse.method();
		// The response is matched by its From and To tags, so it is handled only while the dialog
		// is still registered.
		SipDialog d = dialog(sipResponse);
		if (d != null && dialogUser != null)
		{
			// The ACK is sent before any state check, and only for a 2xx to INVITE.
			if (state != SipDialogStates.TERMINATED && statusCode >= 200 && statusCode <= 299 &&
			    method == SipMethods.INVITE
			)
            {
				sendAck(clientTransaction.originalRequest(), sipResponse);
			}
			// Any response, success or failure, completes a pending BYE; for example a 481 to a
			// BYE also ends the dialog.
			if (state == SipDialogStates.TERMINATING)
			{
				setState(SipDialogStates.TERMINATED);
				dialogUser.onDialogTerminated(this);
			}
			else if (state == SipDialogStates.ESTABLISHED && statusCode >= 300 && method == SipMethods.INVITE)
			{
				dialogUser.onFailedResponse(sipResponse, this);
			}
			else if (state == SipDialogStates.ESTABLISHED && statusCode == 200)
			{
				// A BYE moves the dialog to TERMINATING before its response comes, so a 200 here
				// is for a re-INVITE; its body is the peer's new answer.
				SdpMessage sdp_message = SdpMessage.createFromMessageString(sipResponse.bodyAsString());
				if (sdp_message != null)
					dialogUser.onDialogEstablished(SipDialog.this, mySdpOffer, sdp_message);
			}
		}
        else
        {
			if (statusCode >= 300)
            {
                logErr("Not yet implemented (337)");
			}
			else
            {
				log("Existing dialog not found. Ignoring this response");
			}
		}
	}
    //---------------------------------------------------------------------------------------------

	@Override
	public void onAckMissed(SipServerTransaction serverTransaction)
	{
		// Not implemented yet
	}
    //---------------------------------------------------------------------------------------------

	@Override
	public void onCancel(SipCancelRequest cancelRequest, SipServerTransaction serverTransaction)
	{
	}
    //---------------------------------------------------------------------------------------------

	private void setState(SipDialogStates newState)
	{
		logDbg("State changed from " + state + " to " + newState + " for dialog " + id);
		state = newState;
		// Only TERMINATED unregisters the dialog; after that, dialog() no longer returns it for
		// its key.
		if (state == SipDialogStates.TERMINATED)
		{
			if (allDialogs.remove(id) != null)
				log("Destroyed dialog " + id);
		}
	}

	void log (@SuppressWarnings("SameParameterValue") String text)
	{
		// All dialog logging goes to the SIP log under the "DIALOG" tag.
		Log.sip.inf(text, "DIALOG");
	}

	void logDbg (@SuppressWarnings("SameParameterValue") String text)
	{
		Log.sip.dbg(text, "DIALOG");
	}

	void logErr (@SuppressWarnings("SameParameterValue") String text)
	{
		Log.sip.err(text, "DIALOG");
	}

	@Override
	public RThread getRThread() { return _myThread; }

	@Override
	public void onTimerExpired(int timerId)
	{
		// Only a dialog still waiting for its ACK, hung up or not, is ended here. In any other
		// state the expiry has no effect.
		if (state == SipDialogStates.NEW || (state == SipDialogStates.TERMINATING && clientTransaction == null))
		{
			logErr("ACK is never received");
			// Terminate dialog
			setState(SipDialogStates.TERMINATED);
			dialogUser.onDialogTerminated(this);
		}
	}

	/**
	 * Returns the list itself, not a copy, so changes the caller makes reach later requests and
	 * ACKs.
	 */
	public ArrayList<SipUri> getRoutes() { return routes;}

	@Override
    public void onAck(SipAckRequest ackRequest, SipServerTransaction serverTransaction)
    {
        // ACKs taken in by the server transaction go through onRequest, so they get the same CSeq
        // check and state handling as other requests.
        onRequest(ackRequest, serverTransaction.sipConnection());
    }
    //---------------------------------------------------------------------------------------------

}
