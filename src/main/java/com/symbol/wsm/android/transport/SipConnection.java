/*
 * Wraps a network connection as a SIP connection. It copies the endpoint values once at
 * construction and forwards send calls to the SipNetManager. Requests get a Via header and a link
 * back to this connection before they are sent. Connection state is read live from the wrapped
 * connection.
 */
package com.symbol.wsm.android.transport;

import com.symbol.sip.SipNetManager;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.interfaces.NetConnectionInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.headers.SipHeaderVia;

public class SipConnection implements SipConnectionInterface
{	
	private final NetProtocols _protocol;
	private final String _localIp;
	private final String _remoteIp;
	private final int _localPort;
	private final int _remotePort;
	
	private final SipNetManager _sipTransport; 
	private final NetConnectionInterface _netConnection;
	private final String _id;
	
	public SipConnection(NetConnectionInterface netConnection, SipNetManager sipTransport)
	{
		_protocol = netConnection.protocol();
		_localIp = netConnection.localIp();
		_remoteIp = netConnection.remoteIp();
		_localPort = netConnection.localPort();
		_remotePort = netConnection.remotePort();
		_sipTransport = sipTransport;
		_netConnection = netConnection;
		_id = _localIp + ":" + _localPort + "-" + _remoteIp + ":" + _remotePort + "-" + _protocol;
	}

	@Override
	public String id() 
	{
		return _id;
	}
	
	@Override
	public boolean isConnected()
	{
		// Read from the wrapped connection on each call, unlike the endpoint fields copied once.
		return _netConnection.isConnected();
	}

	@Override
	public String localIp() 
	{
		return _localIp;
	}

	@Override
	public int localPort() 
	{
		return _localPort;
	}

	@Override
	public NetProtocols protocol() 
	{
		return _protocol;
	}

	@Override
	public String remoteIp() 
	{
		return _remoteIp;
	}

	@Override
	public int remotePort() 
	{
		return _remotePort;
	}

	@Override
	public boolean sendRequest(SipRequest requestToSend) {
		// A Via built from this connection is added only when missing, so a Via the caller set
		// already is kept.
		if (!requestToSend.hasHeader(SipHeaders.VIA))
		{
			requestToSend.appendHeader(new SipHeaderVia(this));
		}
		requestToSend.setSipConnection(this);
		return _sipTransport.sendRequest(requestToSend, _netConnection);
	}
	
	@Override
	public boolean sendResponse(SipResponse responseToSend) {
		return _sipTransport.sendResponse(responseToSend, _netConnection);
	}
	
	@Override
	public boolean sendResponse(SipResponse responseToSend, SipRequest originalRequest) {
		// Passes this SipConnection rather than the net connection, so the manager works from the
		// original request and this wrapper.
		return _sipTransport.sendResponse(responseToSend, originalRequest, this);
	}

	@Override
	public void close() 
	{
		// Halts the wrapped network connection; this object keeps its copied fields.
		_netConnection.halt();
	}
	
	@Override
	public String toString() {
        return id();
    }

	@Override
	public String remoteHostPort() {
		return remoteIp() + ":" + remotePort();
	}

	@Override
	public String localHostPort() {
		return localIp() + ":" + localPort();
	}

}
