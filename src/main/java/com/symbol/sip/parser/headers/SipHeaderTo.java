package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.parser.SipMessage;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;

/** 
 * To header primarily indicating the recipient of a request
 */
public class SipHeaderTo extends SipUriHeader
{
	// ===========================================================================
	// Public Methods of SipHeaderTo Object
	// ===========================================================================

	/** 
	 * Constructor from given display name &amp; SIP URI specified in CallerId
	 * 
	 * @param displayName Optional parameter containing display name
	 * @param uri Callee's SIP URI
	 */ 
	public SipHeaderTo(String displayName, SipUri uri)
	{
		// Unlike From, no tag is generated here. Call setTag() to add one.
		super(SipHeaders.TO, displayName, uri);
	}

	/** 
	 * Constructs To header from given SIP URI
	 * 
	 * @param uri SIP URI representing the CallerId
	 */ 
	public SipHeaderTo(SipUri uri)
	{
		this("", uri);
	}

	/** Constructor from string */
	public SipHeaderTo(String value)
	{
		super(SipHeaders.TO, value);
	}

	/** Returns Tag from the 'To' header -- from SIP message */
	public String tag()
	{
		return parameterValue(SipParameters.TAG);
	}
	
	/** Generates and adds new Tag parameter to this To header */
	public void setTag()
	{
		// This replaces any existing tag with a fresh SipMessage.uniqueValue().
		setTag(SipMessage.uniqueValue());
	}

	/** Updates/Adds new tag */
	public void setTag(String newValue)
	{
		setParameter(SipParameters.TAG, newValue);
	}
}
