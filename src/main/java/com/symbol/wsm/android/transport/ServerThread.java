/*
 * Adds server-side setup to RThread. It stores a certificate file name for the server transports
 * it creates. One constructor queues a task that opens the listening transports from a
 * comma-separated list once the thread runs. The data and timer callbacks here only log, so
 * subclasses override the ones they need, along with onTransportClosed.
 */
package com.symbol.wsm.android.transport;

import com.symbol.wsm.android.exception.ExceptionGeneralNetworkError;
import com.symbol.wsm.android.tools.DTimerListener;
import com.symbol.wsm.android.tools.Log;

import org.apache.http.HttpResponse;

/*
 * sub classes implement onTransportClosed
 */

public abstract class ServerThread extends RThread 
    implements DTimerListener, ServerListener
{
    /**
     * Passed through to RThread.createServerTransport on every transport creation.
     */
    String cert_fname = null;

    public ServerThread(Log _log) {
        super(_log);
        log.inf("Created ServerThread ");
        cert_fname = null;
    }
    public ServerThread(String certFileName, Log _log) {
        super(_log);
        cert_fname = certFileName;
    }
    public ServerThread(final String listeningTransports, final String serverIp,
        String certFileName, Log _log)
    {
        super(_log);
        log.inf("Created ServerThread with " + listeningTransports);
        cert_fname = certFileName;
        // Queued, not called, so the transports are created on this thread only after start() runs
        // the loop.
        addRunnableMessage(new Runnable() {
            public void run() {
                startTransports(listeningTransports, serverIp);
            }
        });
    }

    public void haltMe() {
        haltThread();
    }

    /*
     * Create new 'server' transports according to input string.
     * e.g. "udp:10.0.0.8:5000"
     */
    public Transport createServerTransport(String desc, String serverIp)
            throws ExceptionGeneralNetworkError {
        return super.createServerTransport(desc, serverIp, cert_fname);
    }

    public Transport createServerTransport(String desc)
            throws ExceptionGeneralNetworkError {
        return super.createServerTransport(desc, null, cert_fname);
    }

    private synchronized void startTransports(String listeningTransports, 
        String serverIp) {
        log.inf("listeningTransports=" + listeningTransports);
        String[] arr = listeningTransports.split(",");
        for (int i = 0; i < arr.length; i++) {
            log.dbg("ST: add transport data : " + arr[i]);
            try {
                createServerTransport(arr[i], serverIp, cert_fname);
            }
            catch (Exception e) {
                log.err("ST: failed to start transport");
                log.pe(e);
            }
        }
    }

    @Override
    public void onNewData(Connection connection, byte[] data, int n) {
        log.wrn("onNewData...");
    }
    
    @Override
    public void onNewHttpResponse(Connection connection, HttpResponse resp) {
        log.wrn("onNewHttpResponse...");
    }
    
    @Override
    public void onTimerExpired(int timerid){}

	@Override
	public RThread getRThread() {
		// Lets timer code reach the thread that owns this listener.
		return this;
	}
}
