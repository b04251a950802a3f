package com.symbol.wsm.android.transport;

/*
 * A 'ServerConnection' is a logical connection assigned to a 'server' transport
 */
public interface ServerConnection extends Transport {

}
