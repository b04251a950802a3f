package com.symbol.sip.interfaces;

import com.symbol.sip.SipServerTransaction;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;

/**
 * Callbacks for ACK and CANCEL events. They receive the concrete SipServerTransaction, and
 * onAckMissed fires when the expected ACK does not arrive.
 */
public interface SipServerTransactionListenerInterface {
    /**
     * called when the ACK for this server transaction is received
     *
     * @param request ack request
     * @param serverTransaction from our connection
     */
    public void onAck(SipAckRequest request,
            SipServerTransaction serverTransaction);

    /**
     * called when the expected ACK is not received
     *
     * @param serverTransaction sip server transaction
     */
    public void onAckMissed(SipServerTransaction serverTransaction);

    /**
     * called when a CANCEL request is received for this server transaction
     *
     * @param request cancel request
     * @param serverTransaction transaction
     */
    public void onCancel(SipCancelRequest request,
            SipServerTransaction serverTransaction);
}
