/*
 * Defines a connection that carries parsed SIP requests and responses rather than raw bytes. It
 * reports its addresses, ports and protocol, and can be closed.
 */
package com.symbol.sip.interfaces;

import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.wsm.android.transport.NetProtocols;

public interface SipConnectionInterface {
    public void close();

    String id();

    boolean isConnected();

    String localHostPort();

    String localIp();

    int localPort();

    NetProtocols protocol();

    String remoteHostPort();

    String remoteIp();

    int remotePort();

    boolean sendRequest(SipRequest request);

    boolean sendResponse(SipResponse response);

    /**
     * Besides the response, this overload takes the request that the response answers.
     */
    public boolean sendResponse(SipResponse response, SipRequest request);
    
    
}
