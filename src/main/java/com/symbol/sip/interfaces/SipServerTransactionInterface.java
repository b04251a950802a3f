package com.symbol.sip.interfaces;

import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;

import java.util.Collection;

/**
 * A server transaction may hold several client transactions, added with
 * addRelatedClientTransaction. totalRelatedActiveClientTransactions counts only the open ones, so
 * it can be below the size of relatedClientTransactions. sendResponse reports failure with the
 * checked SipServerTransactionFailure. onRequest is called for requests that match this
 * transaction.
 */
public interface SipServerTransactionInterface extends SipTransactionInterface {
    /**
     * adds a client transaction (request) that is associated with
     * this server transaction session (response)
     *
     * @param clientTransaction related client transaction to associate
     */
    public void addRelatedClientTransaction(SipClientTransactionInterface clientTransaction);

    /**
     * called if this transaction's request is received from network.
     *
     * @param request the received request matching this server transaction
     * @param connection the sip connection object that received this request
     */
    public void onRequest(SipRequest request, SipConnectionInterface connection);

    /**
     * gets the related client transactions to this server session
     * @return all related client transactions
     */
    public Collection<SipClientTransactionInterface> relatedClientTransactions();

    /**
     * sends a response deemed to be related to current request
     *
     * @param response response to send
     */
    public void sendResponse(SipResponse response) throws SipServerTransactionFailure;

    /**
     * sets the application layer's server transaction user
     * @param transactionUser user to use in application layer
     */
    public void setTransactionUser(SipServerTransactionListenerInterface transactionUser);

    /**
     * gets the total count of open client transactions
     * @return total active client transactions
     */
    public int totalRelatedActiveClientTransactions();
}
