/*
 * Maps extension option names between their text form and enumerators, in both directions. NULL
 * stands for any name it does not know.
 */
package com.symbol.sip.enumerators;

public enum SipExtensions
{
	_100REL,
	_199,
	ANSWERMODE,
	EARLY_SESSION,
	EVENTLIST,
	FROM_CHANGE,
	GIN,
	GRUU,
	HISTINFO,
	ICE,
	JOIN,
	MULTIPLE_REFER,
	NOREFERSUB,
	OUTBOUND,
	PATH,
	POLICY,
	PRECONDITION,
	PREF,
	PRIVACY,
	RECIPIENT_LIST_INVITE,
	RECIPIENT_LIST_MESSAGE,
	RECIPIENT_LIST_SUBSCRIBE,
	REPLACES,
	RESOURCE_PRIORITY,
	SDP_ANAT,
	SEC_AGREE,
	TDIALOG,
	TIMER,
	NULL;
	
	/**
	 * Trims, turns '-' into '_' and upper-cases before the lookup, so " early-session " gives
	 * EARLY_SESSION. Names starting with a digit cannot be constants and are matched by the checks
	 * below.
	 */
	public static SipExtensions toEnumerator(String extensionName)
	{
		SipExtensions result = null;
		
		try
		{
			result = SipExtensions.valueOf(extensionName.trim().replace('-', '_').toUpperCase());
		}
		catch (IllegalArgumentException e)
		{}
		
		// Names that don't map directly to an enumerator
		if (result == null)
		{
			if (extensionName.trim().equals("100rel"))
				result = _100REL;
			
			else if (extensionName.trim().equals("199"))
				result = _199;
			
			else
				result = NULL;
		}
		
		return result;
	}

	@Override
	public String toString()
	{
		switch (this)
		{
			case _100REL:
				return "100rel";
			
			case _199:
				return "199";
				
			// NULL has no text form, so this returns null.
			case NULL:
				return null;
			
			default:
				// Reverses the parsing rule, so EARLY_SESSION becomes "early-session".
				return super.toString().toLowerCase().replace('_', '-');
		}
	}
}
