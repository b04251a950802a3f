package com.symbol.sip.parser.methods;

import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderTo;

/** 
 * Class representing SIP ACK request
 */
public class SipAckRequest extends SipRequest
{
	// ===========================================================================
	// Public Methods
	// ===========================================================================

	/** Default c'tor */
	public SipAckRequest(SipResponse finalResponse, SipRequest originalRequest)
	{
		super(SipMethods.ACK, finalResponse, originalRequest);

		//set callId of the originalRequest
		SipHeaderCallId o_callId = originalRequest.headerCallId();
		// ACK reuses the Call-ID of the request it acknowledges.
		if(o_callId != null) setHeader(o_callId);

		//set to header of the final response ... especially for the TAG parameter
		SipHeaderTo f_to = finalResponse.headerTo();
		// The To of the final response carries the tag added by the responder, so it replaces any
		// To from the original request.
		if(f_to != null) setHeader(f_to);

		//use sequence number of the original request
		SipHeaderCSeq cseq = headerCSeq();
		// Only the number is taken from the original request. The method in this CSeq stays as set
		// by the base constructor.
		if(cseq != null)
			cseq.setSequenceNumber(originalRequest.sequenceNumber());
	}
	
	/** Parsing c'tor */
	public SipAckRequest(byte []messageByteStream) throws SyntaxParseException
	{
		super(messageByteStream);
	}
	
	/** Copy c'tor */
	public SipAckRequest(SipRequest sipRequest)
	{
		super(sipRequest);
	}
}
