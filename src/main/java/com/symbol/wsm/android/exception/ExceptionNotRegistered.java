/*
 * Checked exception carrying only a message string, with no extra fields or cause.
 */
package com.symbol.wsm.android.exception;

public class ExceptionNotRegistered extends Exception {

	private static final long serialVersionUID = 1L;

	public ExceptionNotRegistered(String errorMessage) {
	    super(errorMessage);
    }
}
