/*
 * Converts URI scheme names such as "sips" to enumerators, ignoring case, and back to lower-case
 * text.
 */
package com.symbol.sip.enumerators;

public enum SipUriSchemes
{
	SIP,
	SIPS,
	TEL;
	
	/**
	 * An unknown scheme gives null instead of an exception.
	 */
	public static SipUriSchemes toEnumerator(String schemeName)
	{
		SipUriSchemes schemes = null;
		
		try
		{
			schemes = SipUriSchemes.valueOf(schemeName.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{}
		
		return schemes;
	}
	
	public static String toString(SipUriSchemes scheme)
	{
		return scheme != null ? scheme.toString().toLowerCase() : null;
	}
}
