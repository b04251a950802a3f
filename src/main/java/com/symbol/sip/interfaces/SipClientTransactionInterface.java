package com.symbol.sip.interfaces;

import com.symbol.sip.SipClientTransaction;
import com.symbol.sip.SipServerTransaction;
import com.symbol.sip.parser.SipResponse;

/**
 * Extends SipTransactionInterface. cancelInvite returns a separate client transaction that carries
 * the cancel request. The related server transaction is set as the concrete SipServerTransaction
 * but read back as the interface, and may be null. The transaction user belongs to the application
 * layer, not the transport.
 */
public interface SipClientTransactionInterface extends SipTransactionInterface {

    /**
     * cancels the invite sent by this client transaction
     *
     * @return client transaction carrying the cancel request
     */
    public SipClientTransaction cancelInvite();

    /**
     * called when a response for this transaction is received
     *
     * @param response the received response
     * @param connection the sip connection object that recieved this response
     */
    void onResponse(SipResponse response, SipConnectionInterface connection);

    /**
     * sip server transaction that is related to this client session, if one exists, else null
     * @return related server transaction to this client transaction
     */
    public SipServerTransactionInterface relatedServerTransaction();

    /**
     * sets the the server transaction that is related to this client transaction
     * @param relatedServerTransaction related server transaction to set
     */
    public void setRelatedServerTransaction(SipServerTransaction relatedServerTransaction);

    /**
     * the class that provides service to this client's transaction, this is not the
     * transport layer. the listener here should be the application layer
     *
     * @param transactionUser listener for this client transaction
     */
    public void setTransactionUser(SipClientTransactionListenerInterface transactionUser);
}
