/*
 * Callbacks a transport uses to hand over received data or HTTP responses, report termination and
 * look up the Connection for a remote endpoint.
 */
package com.symbol.wsm.android.transport;

import org.apache.http.HttpResponse;

public interface TransportListener {
	public void onReceivedData(Connection conn, byte[] data, int dataLen);
	public void onReceivedHttpResponse(Connection conn, HttpResponse resp);
	public void onTransportTerminated(Transport transport, Exception error);
	public Connection getConnection(Transport transport, String remoteIp, int remotePort);
	public void resetData();
}
