/*
 * Checked exception carrying only a message string, with no extra fields.
 */
package com.symbol.wsm.android.exception;

public class ExceptionBusy extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by PhoneManager.canMakeTeCall while the mobile side is not idle.
	 */
	public ExceptionBusy(String errorMessage) {
	    super(errorMessage);
    }
}
