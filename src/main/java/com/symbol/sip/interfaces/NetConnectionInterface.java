/*
 * Defines a network connection endpoint that reports its local and remote addresses and ports, its
 * transport and protocol, and whether it is connected. Callers push raw bytes out through
 * sendMessage and stop the connection with halt.
 */
package com.symbol.sip.interfaces;

import com.symbol.wsm.android.transport.NetProtocols;
import com.symbol.wsm.android.transport.Transport;

public interface NetConnectionInterface {
    void halt();

    public String id();

    boolean isConnected();

    String localIp();

    int localPort();

    Transport netTransport();

    NetProtocols protocol();

    String protocolName();

    String remoteHostPort();

    String remoteIp();

    int remotePort();

    int sendMessage(byte[] messages);
}
