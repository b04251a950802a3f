package com.symbol.sip.parser.methods;

import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;
import com.symbol.sip.parser.headers.SipHeaderContact;

/** 
 * Class representing SIP INVITE request
 */
public class SipInviteRequest extends SipRequest
{
	// ===========================================================================
	// Public Methods
	// ===========================================================================

	public SipInviteRequest(byte []messageByteStream) throws SyntaxParseException
	{
		super(messageByteStream);
	}
	
	/* c'tor creating INVITE request containing minimum information */
	public SipInviteRequest(SipUri requestUri, SipUriHeader headerFrom)
	{
		// The base constructor gets INVITE as the method, plus the request URI and the From
		// header.
		super(SipMethods.INVITE, requestUri, headerFrom);
	}

	/* c'tor creating INVITE request with 'contact' header */
	public SipInviteRequest(SipUri requestUri, SipUriHeader headerFrom, SipUri contactUri)
	{
		this(requestUri, headerFrom);
		// Contact is set after the base constructor has built the request, so it replaces any
		// Contact set there.
		setHeader(new SipHeaderContact(contactUri));
	}
	
	/** Copy c'tor */
	public SipInviteRequest(SipRequest sipRequest)
	{
		super(sipRequest);
	}
}
