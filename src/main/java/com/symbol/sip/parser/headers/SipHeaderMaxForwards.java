package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.parser.SipHeader;

/**
 * Max-Forwards header
 */
public class SipHeaderMaxForwards extends SipHeader
{
	// ===========================================================================
	// Public Methods of SipHeaderMaxForwards Object
	// ===========================================================================

	/** 
	 * Constructor from given value
	 * 
	 * @param maxForwards Maximum number of forwards
	 */ 
	public SipHeaderMaxForwards(int maxForwards)
	{
		super(SipHeaders.MAX_FORWARDS, Integer.toString(maxForwards));
	}

	/** Constructor ... 70 forwards */
	public SipHeaderMaxForwards()
	{
		// The default is 70 forwards, which gives the text "70".
		this(70);
	}

	/** Constructor from string */
	public SipHeaderMaxForwards(String value)
	{
		super(SipHeaders.MAX_FORWARDS, value);
	}

	/** Forwards value of this header */
	public int forwards()
	{
		// This is parsed on every call. Text that is not an integer throws NumberFormatException.
		return Integer.parseInt(value());
	}
}
