/*
 * Checked exception carrying only a message string, with no extra fields.
 */
package com.symbol.wsm.android.exception;

public class ExceptionNoAgent extends Exception {

	private static final long serialVersionUID = 1L;

	public ExceptionNoAgent(String errorMessage) {
	    super(errorMessage);
    }
}
