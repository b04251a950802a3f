package com.symbol.sip.interfaces;

import com.symbol.sip.parser.SipRequest;

/**
 * Upward entry point from the transport for new network requests and closed connections; each
 * callback names the connection.
 */
public interface SipTransportListenerInterface {

    /**
     * called when a new request comes in from network
     *
     * @param request new request from network
     * @param connection sip connection that received request
     */
    public void onRequestFromNetwork(SipRequest request, SipConnectionInterface connection);


    /**
     * called when a connection is shutdown or lost or closed
     *
     * @param connection sip connection that was closed
     */
    public void onSipConnectionClosed(SipConnectionInterface connection);

}
