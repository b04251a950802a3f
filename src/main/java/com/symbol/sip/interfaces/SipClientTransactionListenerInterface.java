package com.symbol.sip.interfaces;

import com.symbol.sip.SipClientTransaction;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;

/**
 * Application-layer callbacks for a client transaction. Timeouts and responses arrive through
 * separate methods, and each names the transaction.
 */
public interface SipClientTransactionListenerInterface {
    /**
     * called when a sent request times out
     *
     * @param request
     * @param clientTransaction
     */
    public void onRequestTimeOut(SipRequest request,
            SipClientTransaction clientTransaction);

    public void onResponseFromClientTransaction(int responseCode,
            SipResponse response, SipClientTransaction clientTransaction);
}
