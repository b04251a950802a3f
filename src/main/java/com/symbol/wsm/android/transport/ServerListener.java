package com.symbol.wsm.android.transport;

/**
 * Adds the accept callback to the plain transport callbacks.
 */
public interface ServerListener extends TransportListener {
    /*
     * new incoming connection from 'server transport'
     */
    void onClientAccepted(Transport accepted);

}
