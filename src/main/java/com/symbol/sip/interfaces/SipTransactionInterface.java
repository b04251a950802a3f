package com.symbol.sip.interfaces;

import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;

/**
 * Common view of a client or server SIP transaction: identity, original request, last response,
 * completion and connection. It also offers an opaque application-data slot.
 */
public interface SipTransactionInterface {
    Object applicationData();

    String id();

    boolean isCompleted();

    public boolean isServerTransaction();

    SipResponse lastResponse();

    SipRequest originalRequest();

    void setApplicationData(Object data);

    SipConnectionInterface sipConnection();
}
