package com.symbol.sip.generic.exceptions;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class SipServerTransactionFailure extends Exception {

    /**
     * serialization version id
     */
    private static final long serialVersionUID = 2361681201980032906L;

    /**
     * constructor
     *
     * @param errorMessage
     *            the error message
     */
    public SipServerTransactionFailure(String errorMessage) {
        super(errorMessage);
    }
}
