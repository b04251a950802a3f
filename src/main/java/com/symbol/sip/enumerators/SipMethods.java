/*
 * Lists SIP request methods and looks one up by its position in declaration order.
 */
package com.symbol.sip.enumerators;

public enum SipMethods
{
	ACK,
	BYE,
	CANCEL,
	INVITE;
	
	/**
	 * Scans for the matching ordinal, so 2 gives CANCEL and any id outside 0 to 3 gives null.
	 * Reordering the constants changes every id.
	 */
	public static SipMethods valueOf(int methodId)
	{		
		SipMethods result = null;
		
		for (SipMethods methods : values())
		{
			if (methods.ordinal() == methodId)
			{
				result = methods;
				break;
			}
		}
		
		return result;
	}
}
