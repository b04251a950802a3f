/*
 * Runs a single worker thread that executes queued Runnable messages one at a time and keeps the
 * registry of UDP transports and connections that those messages use. Lower-layer callbacks such
 * as onReceivedData turn network input into queued tasks, so subclass handlers like onNewData run
 * on this thread and not on the caller's. Transports and connections are kept in two Hashtables,
 * and some are stored under more than one key. Stopping works by clearing the running flag and
 * waking the loop. The loop then halts every transport and empties both maps.
 */
package com.symbol.wsm.android.transport;

import com.symbol.wsm.android.exception.ExceptionGeneralNetworkError;
import com.symbol.wsm.android.tools.Log;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

public abstract class RThread extends Thread 
    implements TransportListener, ServerListener
{
    /**
     * Poll timeout in milliseconds (20 s). An idle loop wakes this often to re-check the running
     * flag.
     */
    private static final int TOUT = 20000;
    
    // Map of all transports, keyed by server id / transport id
    Hashtable<String, Transport> transports = new Hashtable<String, Transport>();

    // Map of all connections, keyed by client id / connection id
    Hashtable<String, Connection> connections = new Hashtable<String, Connection>();

    /**
     * Thread label passed to log calls in run() and haltThread().
     */
    protected String curThrName = "RTHR";
    
    /**
     * Unbounded FIFO of tasks. Producers on any thread offer to it, and only run() takes from it.
     */
    protected LinkedBlockingQueue<Runnable> msgQueue = new LinkedBlockingQueue<Runnable>();

    // Log destination - set by constructor
    protected Log log = Log.sip;
    
    // Is set to false when haltThread() is called
    private boolean running = false;
    
    // Use stun for accessing ports behind NATs 
    private boolean stunNeeded = true;

    public RThread(Log lg) {
        log = lg;
    }
    
    /**
     * Builds a new Vector on each call from the current map values, keeping only transports that
     * report isServer().
     */
    public Vector<Transport> getAllServerTransports() {
        Vector<Transport> v = new Vector<Transport>();
        for (Transport t : transports.values()) {
            if (t.isServer())
                v.add(t);
        }
        return v;
    }
    
    /**
     * Looks up or creates the connection keyed by the transport's protocol, local ip and local
     * port plus the remote endpoint. A second call with the same endpoint returns the same stored
     * instance.
     */
    public Connection getConnection(Transport transport, String remIp, int remPort) {
        String id = Connection.buildClientId(transport.getProtocol(), transport.getLocalIp(), transport.getLocalPort(), remIp, remPort);
        Connection conn = connections.get(id);
        if (conn == null) {
            conn = new Connection(transport, remIp, remPort);
            connections.put(id, conn);
        }
        return conn;
    }

    public Hashtable<String, Connection> getAllConnections() {
    	// Returns the live map itself, so callers see later changes and can change it.
    	return connections;
    }

    
    public Transport createServerTransport(String desc, String serverIp, String cert_fname) 
           throws ExceptionGeneralNetworkError {        
        String[] tarr = desc.split(":");
        if ((tarr.length != 3) && (tarr.length != 2)) {
            log.err("RT: invalid transport string: " + desc);
            return null;
        }
        String protocol = tarr[0];
        String s = (tarr.length == 3) ? tarr[1] : serverIp;
        s = (s == null) ? "0.0.0.0" : s;
        int port = Integer.parseInt(tarr[tarr.length - 1]);
        return createServerTransport(protocol, s, port, cert_fname, 0);
    }

    // Creates a 'server' type transport
    public Transport createServerTransport(String protocol, String localIp, int localPort, String cert_fname,
            int DSCP) throws ExceptionGeneralNetworkError {
        // Null or empty ip means bind on all interfaces. Port 0 is rejected because the server id
        // and the listener need a fixed port.
        if ((localIp == null) || (localIp.length() == 0))
            localIp = "0.0.0.0";
        if (localPort == 0)
            throw new ExceptionGeneralNetworkError("Server port cannot be set 0 !!!");

        String id = Connection.buildServerId(protocol, localIp, localPort);
        Transport transport = transports.get(id);
        // An existing transport under the same id is reused unless it is stopped, in which case a
        // new one replaces it in the map. Only UDP is accepted; any other protocol throws.
        if ((transport == null) || transport.isStopped()) {
            if (protocol.equalsIgnoreCase("UDP")) {
                transport = new UdpTransport(localIp, localPort, log, isStunNeeded(), this, DSCP);
                transports.put(id, transport);
            }
            else {
                throw new ExceptionGeneralNetworkError("Invalid protocol name: " + protocol);
            }
        }
        return transport;
    }

    public Connection getClientConnection(String protocol, String remoteIp,
            int remotePort) throws ExceptionGeneralNetworkError {
        return getClientConnection(protocol, remoteIp, remotePort, null, 0);
    }

    public Connection getClientConnection(NetProtocols protocol, String remoteIp,
            String remotePort) throws ExceptionGeneralNetworkError {
    	// Converts the protocol through string concatenation and parses the port text, so a
    	// non-numeric port throws NumberFormatException before any lookup.
    	return getClientConnection("" + protocol, remoteIp,
                Integer.parseInt(remotePort), null, 0);
    }

    // Returns a new client connection. Any existing connection with the same id
    // is halted and removed first. A suitable UDP transport is reused or a new one created.
    public Connection getClientConnection(String protocol, String remoteIp,
            int remotePort, String localIp, int localPort)
            throws ExceptionGeneralNetworkError {

        // A loopback remote gets a loopback local ip; anything else binds on all interfaces.
        if ((localIp == null) || (localIp.length() == 0)) {
            if (remoteIp.equalsIgnoreCase("127.0.0.1"))
                localIp = "127.0.0.1";
            else 
                localIp = "0.0.0.0";
        }

        String id = Connection.buildClientId(protocol, localIp, localPort,
                remoteIp, remotePort);
        Connection connection = connections.get(id);
        // An existing connection with the same id is halted, cleaned up and removed. After this,
        // connection is always null, so the block below runs on every call and returns a fresh
        // Connection.
        if (connection != null) { // Drop any existing connection
            log.inf("Remove existing client connection: " + id);
            connection.halt();
            connection.cleanup();
            connection = null;
            connections.remove(id);
        }

        if ((connection == null) || !connection.isConnected()) {
            log.inf("Client connection does not exists: " + id);
            Transport transport = null;

            String sid = Connection.buildServerId(protocol, localIp, localPort);

            if (protocol.equalsIgnoreCase("UDP")) {

                // With no local port requested, the first UDP transport found whose ip matches the
                // local ip, the STUN host default ip or a wildcard address is reused. Hashtable
                // iteration order decides which one is first.
                if (localPort == 0) {
                    for (Transport t : transports.values()) {
                        if (t.getLocalIp().equalsIgnoreCase(localIp)
                                || (StunSocket.hostDefaultIp != null && t.getLocalIp().equals(StunSocket.hostDefaultIp))
                                || t.getLocalIp().equals("0.0.0.0")
                                || t.getLocalIp().equals("::")) {
                            if (t.getProtocol().equalsIgnoreCase("UDP")) {
                                transport = t;
                                sid = t.getTransportId();
                                log.inf("Found right transport: " + t.getTransportId());
                                break;
                            }
                        }
                    }
                } else {
                    transport = (Transport) transports.get(sid);
                }

                // Do we have suitable transport? If not, create new one
                if ((transport == null) || transport.isStopped()) {
                    log.inf("New UDP transport: " + sid + " isStunNeeded()=" + isStunNeeded());
                    transport = new UdpTransport(localIp, localPort, log, isStunNeeded(), this, 0);
                    transports.put(transport.getTransportId(), transport);
                    transports.put(sid, transport);
                }
            }
            else {
                throw new ExceptionGeneralNetworkError("Invalid protocol name: " + protocol);
            }
            connection = new Connection(transport, remoteIp, remotePort);
            connections.put(id, connection);
            // The connection is stored under the lookup id and under its own id, so it can be
            // found either way.
            connections.put(connection.getId(), connection);
        }
        return connection;
    }

    public static String getCurThreadName() {
        // Returns the numeric thread id as text, not the thread name.
        return "" + Thread.currentThread().getId();
    }

    public void run() {
        running = true;
        log.wrn("Starting thread... " + curThrName + " =============================");
        // Main loop
        while (running) {
            Runnable m;
            try {
                // A null result means the timeout passed with no task, so the loop goes back to
                // test running. An interrupt is ignored the same way.
                m = msgQueue.poll(TOUT, TimeUnit.MILLISECONDS);
                if (m == null)
                	continue;
            }
            catch (InterruptedException ie) {
            	continue;
            }
			// A task's exception is logged and the loop carries on, so one failing message does
			// not stop the thread.
			try {
				m.run();
			} catch (Exception e) {
				Log.sip.err("processMessage exception " + e.toString(), curThrName);
				Log.sip.pe(e);
			}
        }
        // Runs on this thread once the loop ends, so transports are halted after the last task has
        // finished.
        haltTransports();
        Log.sip.wrn("Thread stopped", curThrName);
    }

    public abstract void onNewData(Connection connection, final byte[] data, int len);
    public abstract void onNewHttpResponse(Connection connection, HttpResponse resp);
    public abstract void onTransportClosed(Transport transport, Exception e);

    public void haltTransport(Transport tr) {
        tr.halt();
        // Removes only the entry under the transport's own id. A second key added by
        // getClientConnection is left in place.
        if (transports.get(tr.getTransportId()) != null)
            transports.remove(tr.getTransportId());
    }

    public void haltTransports() {
        log.inf("haltTransports count=" + transports.size());
        // Halts each map value, then clears both maps. A transport stored under two keys is
        // visited once per key.
        for (Transport tr : transports.values()) {
            log.inf("haltTransports halt tr=" + tr.toString());
            tr.halt();
        }
        connections.clear();
        transports.clear();
    }

    /*
     * Main loop exits when 'running' flag is reset
     */
    public void haltThread() {
        log.inf("Halt thread : " + curThrName);
        // The empty task wakes a poll that is waiting, so the loop sees running == false at once
        // instead of after up to 20 s.
        running = false;
        Runnable m = new Runnable() {
            @Override
            public void run() {
            }
        };
        msgQueue.offer(m);
    }

    public boolean isRunning() {
        return running;
    }

    /***********************************************************
     * 
     * New Msgs from internal sources
     * 
     ***********************************************************/
    public void addRunnableMessage(Runnable runit) {
        msgQueue.offer(runit);
    }

    public void addPriorityRunnableMessage(Runnable runit) {
        // Drops every task still waiting before queuing this one, so those tasks never run.
        msgQueue.clear();
        msgQueue.offer(runit);
    }
 
    /***********************************************************
     * 
     * New data from the lower level transport
     * data may be short/partial/full message 
     * len: bytes in data, may be less than data[] size
     * 
     ***********************************************************/
    public void onReceivedData(final Connection connection, byte[] data, int len) {
        // Make local copy of data
        final byte[] buf = new byte[len];
        // Copies the received bytes because the task runs later on this thread. By then the
        // caller's array may hold other data.
        System.arraycopy(data, 0, buf, 0, len);

        addRunnableMessage(new Runnable() {
            public void run() {
                onNewData(connection, buf, buf.length);
            }
        });
    }

    public void onReceivedHttpResponse(final Connection connection, HttpResponse resp) {
        // Unlike onReceivedData, this calls the handler directly on the caller's thread without
        // queuing.
        onNewHttpResponse(connection, resp);
    }

    /***********************************************************
     * 
     * New accepted connection from the lower level (not supported)
     * 
     ***********************************************************/
    public void onClientAccepted(Transport transport) {
        Log.sip.err("onClientAccepted() - We don't support TCP!!! ");
    }

    /***********************************************************
     * 
     * Transport connection is closed/broken/timeout
     * transport is definitely closed at lower layer
     * 
     ***********************************************************/
    public void onTransportTerminated(final Transport transport, final Exception error) {
        doTransportClosedCleanup(transport, error);
    }

    
    // Removes the associated connections and the transport, then notifies the subclass
    private void doTransportClosedCleanup(Transport transport, Exception e) {
    	Log.sip.inf("doTransportClosedCleanup ");
    	try {
			 // Errors while removing connections or halting are only logged, so onTransportClosed
			 // and cleanup still run. The subclass is notified before transport.cleanup().
			 for(Connection c : transport.getAssociatedConnections()) {
				 connections.remove(c.getId());
			 }
			 haltTransport(transport);
	    }catch(Exception ex) {
	    	Log.sip.err("doTransportClosedCleanup e: " + ex);  	
	    }
	    onTransportClosed(transport, e);
        transport.cleanup();
    }
    

    public void setStunNeeded(boolean stunNeeded) {
        this.stunNeeded = stunNeeded;
    }

    public boolean isStunNeeded() {
        return stunNeeded;
    }

    public Log getLog() {
        return log;
    }

}
