package com.symbol.sip.generic.exceptions;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class SyntaxParseException extends Exception {

    /**
     * serialization version id
     */
    private static final long serialVersionUID = -8924901998910453579L;

    /**
     * constructor
     *
     * @param errorMessage
     *            the error message
     */
    public SyntaxParseException(String errorMessage) {
        super(errorMessage);
    }
}
