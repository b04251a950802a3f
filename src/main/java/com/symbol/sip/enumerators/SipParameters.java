/*
 * Maps SIP parameter names to enumerators and back. Text uses lower case with '-', while the
 * constants use upper case with '_'.
 */
package com.symbol.sip.enumerators;

public enum SipParameters
{
	BRANCH,
	Q,
	EXPIRES,
	EVENTS,
	FROM_TAG,
	ID,
	LR,
	MADDR,
	PHONE_CONTEXT,
	REASON,
	REFRESHER,
	REPLACES,
	SMS_ID,
	TAG,
	TRANSPORT,
	TO_TAG,
	USER,
	RECEIVED,
	TTL,
	METHOD,
	RETRY_AFTER;
	
	/**
	 * "from-tag" gives FROM_TAG; a name with no matching constant gives null instead of an
	 * exception.
	 */
	public static SipParameters toEnumerator(String valueToConvert)
	{
		SipParameters parameters = null;
		
		try
		{
			parameters = SipParameters.valueOf(valueToConvert.toUpperCase().replace('-', '_'));
		}
		catch (IllegalArgumentException e)
		{}
		
		return parameters;
	}
	
	/**
	 * A form of toString that accepts null: FROM_TAG gives "from-tag", and null gives null.
	 */
	public static String toString(SipParameters parameterId)
	{
		return parameterId != null ? parameterId.toString().toLowerCase().replace('_', '-') : null;
	}

	@Override
	public String toString()
	{
		return super.toString().toLowerCase().replace('_', '-');
	}
}
