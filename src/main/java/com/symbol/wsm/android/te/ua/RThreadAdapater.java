/*
 * An RThread named "Private User Agent" that keeps the given log. Every data, HTTP response,
 * transport-closed and reset callback is empty, so anything it is handed is dropped.
 */
package com.symbol.wsm.android.te.ua;

import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.Connection;
import com.symbol.wsm.android.transport.RThread;
import com.symbol.wsm.android.transport.Transport;

import org.apache.http.HttpResponse;

public class RThreadAdapater extends RThread{
	Log teLog;

    public RThreadAdapater(Log log) {
        super(log);
        setName("Private User Agent");
        teLog = log;
    }

	@Override
	public void onReceivedData(Connection connection, byte[] data, int len) {
		
	}

	@Override
	public void onReceivedHttpResponse(Connection connection, HttpResponse resp) {
		
	}

	@Override
	public void onNewData(Connection connection, byte[] data, int len) {
		
	}

	@Override
	public void onNewHttpResponse(Connection connection, HttpResponse resp) {
		
	}

	@Override
	public void onTransportClosed(Transport transport, Exception e) {
		
	}

	@Override
	public void resetData() {
	}
}
