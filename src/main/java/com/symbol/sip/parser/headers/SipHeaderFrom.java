package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.parser.SipMessage;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;

/** 
 * From header primarily indicating the initiator of a request
 */
public class SipHeaderFrom extends SipUriHeader
{
	// ===========================================================================
	// Public Methods of SipHeaderFrom Object
	// ===========================================================================

	/** 
	 * Constructor from given display name &amp; SIP URI specified in CallerId
	 * 
	 * @param displayName Optional parameter containing display name
	 * @param uri Caller's SIP URI
	 */ 
	public SipHeaderFrom(String displayName, SipUri uri)
	{
		super(SipHeaders.FROM, displayName, uri);

		// Each From built from a URI gets a new tag. The String constructor keeps whatever tag the
		// text carries.
		setTag(SipMessage.uniqueValue());
	}

	/** 
	 * Constructs From header from given SIP URI
	 * 
	 * @param uri SIP URI representing the CallerId
	 */ 
	public SipHeaderFrom(SipUri uri)
	{
		// An empty display name is passed, so a tag is still generated.
		this("", uri);
	}

	/** Constructor from string */
	public SipHeaderFrom(String value)
	{
		super(SipHeaders.FROM, value);
	}

	/** Returns Tag from the 'From' header -- from SIP message */
	public String tag()
	{
		return parameterValue(SipParameters.TAG);
	}

	/** Updates/Adds new tag */
	public void setTag(String newValue)
	{
		setParameter(SipParameters.TAG, newValue);
	}
}
