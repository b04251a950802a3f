/*
 * Lists the states a call passes through, from accepted to ended.
 */
package com.symbol.sip.enumerators;

public enum SipCallStates
{
	ACCEPTED,
	ACTIVE,
	SUSPENDING,
	SUSPENDED,
	RESUMING,
	ENDED;
}
