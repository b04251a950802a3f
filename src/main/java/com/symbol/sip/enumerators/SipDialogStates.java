/*
 * Lists the three states a dialog can be in.
 */
package com.symbol.sip.enumerators;

public enum SipDialogStates
{
	EARLY,
	ESTABLISHED,
	TERMINATED;
}
