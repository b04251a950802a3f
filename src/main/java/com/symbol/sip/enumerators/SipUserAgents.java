/*
 * Lists user agent kinds and finds one by its declaration position.
 */
package com.symbol.sip.enumerators;

public enum SipUserAgents
{
	MS,
	EXTERNAL,
	INTERNAL;
	
	/**
	 * 0 gives MS and 2 gives INTERNAL; any id outside 0 to 2 gives null.
	 */
	public static SipUserAgents valueOf(int id)
	{		
		SipUserAgents result = null;
		
		for (SipUserAgents agents : values())
		{
			if (agents.ordinal() == id)
			{
				result = agents;
				break;
			}
		}
		
		return result;
	}
}
