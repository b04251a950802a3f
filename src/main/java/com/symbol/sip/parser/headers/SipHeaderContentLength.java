package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.parser.SipHeader;

/**
 * Content-Length header providing information about size of the content
 */
public class SipHeaderContentLength extends SipHeader
{
	// ===========================================================================
	// Public Methods of SipHeaderContentLength Object
	// ===========================================================================

	/** 
	 * Constructor from given content length
	 * 
	 * @param contentLength Size of the content
	 */ 
	public SipHeaderContentLength(String contentLength)
	{
		super(SipHeaders.CONTENT_LENGTH, contentLength);
	}

	/** 
	 * Constructor
	 * 
	 * @param contentLength Size of the content
	 */ 
	public SipHeaderContentLength(int contentLength)
	{
		// For example, 120 is stored as the text "120".
		this(Integer.toString(contentLength));
	}

	/** Constructor ... length set to 0 */
	public SipHeaderContentLength()
	{
		this(0);
	}

	/** Size value of this header */
	public int length()
	{
		// The stored text is parsed on every call. Text built by the String constructor that is
		// not an integer throws NumberFormatException.
		return Integer.parseInt(value());
	}
}
