/*
 * Transport protocols a connection reports; unrecognised names fall back to UDP.
 */
package com.symbol.wsm.android.transport;

public enum NetProtocols
{
	TLS,
	TCP,
	UDP;
}
