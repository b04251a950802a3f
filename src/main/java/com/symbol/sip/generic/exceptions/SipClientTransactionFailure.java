package com.symbol.sip.generic.exceptions;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class SipClientTransactionFailure extends Exception {

    /**
     * serialization version id
     */
    private static final long serialVersionUID = 7088924575807778820L;

    /**
     * constructor
     *
     * @param errorMessage
     *            the error message
     */
    public SipClientTransactionFailure(String errorMessage) {
        super(errorMessage);
    }
}
