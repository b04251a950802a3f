/*
 * Models a Session-Expires header: an integer session interval as its core value, plus a refresher
 * parameter that is read and written through the inherited parameter methods.
 */
package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.parser.SipHeader;

/**
 * Session-Expires header providing session expiration + refresher
 */
public class SipHeaderSessionExprires extends SipHeader
{
	// ===========================================================================
	// Public Methods
	// ===========================================================================
	
	public SipHeaderSessionExprires(int sessionInterval, String refresher)
	{
		// Java requires the delegating call first, so the refresher parameter is added afterwards;
		// for example (90, "uac") gives a core value "90" with refresher "uac".
		this(Integer.toString(sessionInterval));
		setParameter(SipParameters.REFRESHER, refresher);
	}

	public SipHeaderSessionExprires(String headerValue)
	{
		super(SipHeaders.SESSION_EXPIRES, headerValue);
	}
	
	/** Refresher value ... uac or uas */
	public String refresher()
	{
		return parameterValue(SipParameters.REFRESHER);
	}
	
	/** Updates refresher value */
	public void setRefresher(String newValue)
	{
		setParameter(SipParameters.REFRESHER, newValue);
	}
	
	/** Returns session interval */
	public int sessionInterval()
	{
		// Parses only the core value, so a non-numeric interval throws NumberFormatException.
		return Integer.parseInt(coreValue());
	}
}
