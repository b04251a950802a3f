package com.symbol.sip.parser.methods;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderMaxForwards;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.headers.SipHeaderVia;

/** 
 * Class representing SIP CANCEL request
 */
public class SipCancelRequest extends SipRequest
{
	// ===========================================================================
	// Public Methods
	// ===========================================================================
	
	public SipCancelRequest(byte []messageByteStream) throws SyntaxParseException
	{
		super(messageByteStream);
	}
	
	public SipCancelRequest(SipUri requestUri, SipUriHeader headerFrom)
	{
		super(SipMethods.CANCEL, requestUri, headerFrom);
	}

	/** Creates a CANCEL request to cancel the specified Invite Request */
	public SipCancelRequest(SipInviteRequest inviteToCancel)
	{
		super(SipMethods.CANCEL, inviteToCancel);

		/**
		    CANCEL requests SHOULD NOT include a Require header field.

		    The CANCEL request MUST have the same values of To, Call-ID, Via and Route headers
		    as the request being cancelled.
		*/

		// Sets to, callid, seqNum, via, route
		SipHeaderTo to = inviteToCancel.headerTo();
		SipHeaderCallId callId = inviteToCancel.headerCallId();
		SipHeaderVia via = inviteToCancel.headerVia();

		// To and Call-ID are copied only when the INVITE has them.
		if (to != null) setHeader(to);
		if (callId != null) setHeader(callId);
		
		// CANCEL must use the INVITE's sequence number.
		setSequenceNumber(inviteToCancel.sequenceNumber());

		// headerVia() gives a single Via, so only that one is copied, while every Route header is
		// appended below.
		if (via != null) setHeader(via); // first via header only
		appendHeaders(inviteToCancel.headers(SipHeaders.ROUTE));

		// Remove Require and Proxy-Require headers if any stored
		deleteHeader(SipHeaders.REQUIRE);
		// These are removed after copying, so none taken from the INVITE is kept.
		deleteHeader(SipHeaders.PROXY_REQUIRE);

		// Fill right Max-Forwards (must be lower than from invite)
		setHeader(new SipHeaderMaxForwards(inviteToCancel.maxForwards() - 1));
	}

	/** Copy c'tor */
	public SipCancelRequest(SipRequest sipRequest)
	{
		super(sipRequest);
	}
}
