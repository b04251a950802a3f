package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.parser.SipHeader;
import com.symbol.sip.parser.SipMessage;

/**
 * Call-ID header
 */
public class SipHeaderCallId extends SipHeader
{
	// ===========================================================================
	// Public Methods of SipHeaderCallId Object
	// ===========================================================================

	/** Constructor */
	public SipHeaderCallId(String callId)
	{
		super(SipHeaders.CALL_ID, callId);
	}

	/** Constructor ... generates a unique call id */
	public SipHeaderCallId()
	{
		// Every use of this constructor asks SipMessage.uniqueValue() for a fresh Call-ID.
		this(SipMessage.uniqueValue());
	}
}
