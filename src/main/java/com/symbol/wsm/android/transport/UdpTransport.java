/*
 * Runs a UDP endpoint on its own thread: each constructor binds a StunSocket through init and
 * starts run, which receives datagrams and passes each to the listener with the Connection the
 * listener maps the sender to. Sends go straight through the bound socket to an explicit address.
 * halt sets the stop flag and wakes the receive loop, after which processServiceTerminated
 * notifies the listener and drops the socket and listener. Reported local IP and port come from
 * the StunSocket, so they may be the STUN-mapped pair rather than the bound one.
 */
package com.symbol.wsm.android.transport;

import com.symbol.wsm.android.exception.ExceptionGeneralNetworkError;
import com.symbol.wsm.android.tools.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UdpTransport extends Thread implements Transport {

    /**
     * Static and public, so socket creation is serialized across all transports and with any
     * outside holder.
     */
    public static final ReentrantLock lock = new ReentrantLock();

    StunSocket socket = null;
    boolean stop;
    boolean is_running;
    int socket_timeout;
    /**
     * Set to 0 in init, so every datagram, even an empty one, reaches the listener.
     */
    int minimum_length;
    IpAddress locip;
    int locport;
    TransportListener listener;
    ArrayList<Connection> connections = new ArrayList<Connection>();
    Log log = null;

    /**
     * DSCP (Differentiated Services Code Point) value applied as the
     * socket's traffic class; 0 leaves the traffic class unchanged.
     */
    int DSCP = 0x0;
    /*
     *  indicate whether use stun in the UdpTransport  
     */
    private boolean stunNeeded = true;
    
    /**
     * Cached by getTransportId; once set, toString returns it.
     */
    private String trId = null;

    // initialize UdpTransport
    // listener: the class which implements TransportListener
    public UdpTransport(int port, Log log, TransportListener listener) throws Exception {
	    this.listener = listener;
		this.log = log;  
		locport = port;
		locip = null;
		init();
	
		// The receive thread starts before the constructor returns, so callbacks can arrive before
		// the caller finishes its own setup.
		start();
	}
	
 public UdpTransport(Log log, TransportListener listener) throws Exception {
	    this.listener = listener;
		this.log = log;  
		locport = 0;
		locip = null;
		init();
	
		start();
	}
    
	public UdpTransport (String ipaddr, int port, Log log, TransportListener listener) throws Exception {
	    this.listener = listener;
		locport = port;
		locip = null;
		if (ipaddr != null && ipaddr.length() > 0) {
			locip = new IpAddress(ipaddr);
		}
		this.log = log;
		init();

		// start running worker thread
		start();
	}     

 // initialize UdpTransport
  // listener: the class which implements TransportListener
  public UdpTransport(String ipaddr, int port, Log log, boolean stunNeeded, TransportListener listener, int DSCP) throws ExceptionGeneralNetworkError {
	// Only this constructor lets the caller turn STUN off and set DSCP; the others keep STUN on
	// and DSCP 0.
	this.stunNeeded = stunNeeded;
    this.listener = listener;
	locport = port;
	locip = null;
	if (ipaddr != null && ipaddr.length() > 0) {
		locip = new IpAddress(ipaddr);
	}
	this.log = log;
	this.DSCP = DSCP;
	init();
	
	// start running worker thread
	start();
  }     

	public DatagramSocket getUdpSocket()
	{
		return socket.getUdpSocket();
	}
	
	public int getExternalPort()
	{
		return socket.getExtPort();
	}
	
	/**
	 * Binds under the shared lock, then fills locport and locip from the bound socket when they
	 * were left open, before run starts.
	 */
	private void init() throws ExceptionGeneralNetworkError {
	  
		try {
			// The lock is reentrant, so a caller that already holds it keeps its hold after the
			// unlock below.
			lock.lock();
			socket = StunSocket.createUdpSocket(locip, locport, stunNeeded);
		} finally {
			lock.unlock();
		}

		if (locport == 0) {
			locport = socket.getUdpSocket().getLocalPort();
		}
		if (locip == null) {			
			locip = new IpAddress(socket.getUdpSocket().getLocalAddress());
		}

		socket_timeout = Transport.SOCKET_TIMEOUT;
		minimum_length = 0;
		stop = false;
		is_running = true;

		if (DSCP != 0) {
		  socket.setTrafficClass(DSCP);	
		}
        log.dbg("set SIP DSCP value=0x" + Integer.toHexString(DSCP));
		log.dbg("Initialized UDP transport at " + socket.getUdpSocket().getLocalSocketAddress().toString());
	}    
	
	@Override
	public String getProtocol() {
		return Transport.TRANSPORT_UDP;
	}
	
	@Override
	public String getLocalIp() {
		 // The StunSocket's external IP, not locip; empty once the socket is dropped.
		 return socket != null ? socket.getExtIp() : "";
	}

	@Override
	public int getLocalPort() {
		return socket != null ? socket.getExtPort() : 0;
	}
	
	/**
	 * UDP has no fixed peer, so this and sendMessage(byte[]) always throw.
	 */
	@Override
	public void sendMessage(byte[] data, int len) throws IOException {
		throw new IOException("UDP: cannot send message to unknown address");
	}
	
	@Override
	public void sendMessage(byte[] data) throws IOException {
		sendMessage(data, data.length);
	}	
	

	@Override
	public void sendMessage(byte[] data, int len, IpAddress dest_ipaddr, int dest_port) throws IOException
	{
		DatagramPacket packet;
		log.dbg("UDP: sendMessage len="+  len + " ip=" + dest_ipaddr.toString() + " port=" + dest_port);
		// Fails once halt or termination has set stop.
		if (stop || socket == null) {
			throw new IOException("Connection is closed");
		}
		packet = new DatagramPacket(data, len);
  
		packet.setAddress(dest_ipaddr.getInetAddress());
		packet.setPort(dest_port);
		socket.getUdpSocket().send(packet);
	}
	
	@Override
	public void sendMessage(String data,IpAddress dest_ipaddr, int dest_port) throws IOException
	{
		  byte[] b = data.getBytes();
		  sendMessage(b, b.length, dest_ipaddr, dest_port);
	}
	
	@Override
	public void sendMessage(byte[] data,  String dest_ipaddr, int dest_port) throws IOException
	{
		  sendMessage(data, data.length, IpAddress.getByName(dest_ipaddr), dest_port);
	}
	@Override
	public void halt() {
		log.inf("Halt transport", "TR");
		stop = true;
        // The receive loop may block for up to SOCKET_TIMEOUT, so a 4-byte datagram to the
        // transport's own address wakes it; is_running false means run already ended and closed
        // the socket.
        if (is_running && socket != null && socket.getUdpSocket() != null && !socket.getUdpSocket().isClosed()) {
            DatagramPacket tmpd = new DatagramPacket(new byte[4], 4,socket.getUdpSocket().getLocalAddress(),socket.getUdpSocket().getLocalPort());
            try { socket.getUdpSocket().send(tmpd); } catch(IOException e3) { log.dbg("halt failed to send", "RTPR"); }
            try {
                socket.close();
            } catch(Exception e) { log.err("WiFi down? This exception is ok. - socket.close() " + e.toString(), "RTPR"); Log.te.pe(e); }        	
            socket = null;
        }
	}

	@Override
	public String  toString()		
	{
		return trId != null ? trId : socket != null ? getProtocol().toLowerCase() + ":" + getLocalIp() + ":" + getLocalPort() : null;
	}

	@Override
	public void run() {

		Connection.setTransportThreadPriority();

		// One buffer serves every datagram, so the listener gets the same array each time and must
		// copy bytes it keeps past onReceivedData.
		byte[] buf = new byte[MAX_BUF_SIZE];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		log.dbg("START UDP TRANSPORT " + this.getTransportId());
		Exception error = null;
		try {
			// The timeout only lets the loop re-check stop; it is caught below and the loop
			// continues.
			socket.getUdpSocket().setSoTimeout(socket_timeout);
			while (!stop) 
			{
				try {
					socket.getUdpSocket().receive(packet);
				} catch (InterruptedIOException e) {
					continue;
				}
				
				// Keeps halt's wake-up datagram from reaching the listener.
				if (stop) { break; }
				if (packet.getLength() >= minimum_length && listener != null) {
					listener.onReceivedData(listener.getConnection(this, packet.getAddress().getHostAddress(), packet.getPort()) , packet.getData(), packet.getLength());
				}
				// receive shrinks the packet length to the datagram's size, so a fresh packet
				// restores the full buffer length.
				packet = new DatagramPacket(buf, buf.length);
			}
		} catch (Exception e) {
			// Any other failure, including a closed socket, ends the loop and becomes the
			// termination cause; a normal stop passes null.
			error = e;
			stop = true;
		} 

		log.dbg("==>> UDP TRANSPORT stopped=" + getId());
		// Cleared before notifying so a later halt skips the wake-up send and close.
		is_running = false;
		processServiceTerminated(error);
		
	}

	/**
	 * Notifies the listener once, then clears it so getListener returns null, and closes the
	 * socket if halt did not.
	 */
	private void processServiceTerminated(Exception error) {
		log.println("UDP: terminated", Log.DBG);
		stop = true;
        if (listener != null) {
            listener.onTransportTerminated(this, error);
        }
        listener = null;
       	if (socket != null) {
       		try { socket.close(); } catch(Exception e) { log.err("processServiceTerminated() " + e.toString()); }
       	}
       	socket = null;
	}

	@Override
	public boolean isStopped() {
		return stop;
	}

	@Override
	public boolean doConnect(String ipaddr, int port) throws Exception {
		// UDP is connectionless, so there is nothing to connect; the remote IP and port below are
		// likewise null and 0.
		return false;
	}

	@Override
	public String getRemoteIp() {
		return null;
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public String getTransportId()
	{
		if (trId == null)
		{
			// Built from the reported IP and port on first call and cached.
			trId = Connection.buildServerId(getProtocol(), getLocalIp(), getLocalPort());
		}
		return trId;
	}
	
	public TransportListener getListener() { return listener; }

	/**
	 * After cleanup the list is null, so callers get an empty fixed-size list.
	 */
	public List<Connection> getAssociatedConnections() { return connections != null ? connections : Arrays.asList(new Connection[]{}); }

	public void associateConnection(Connection conn) {
		connections.add(conn);
	}

	/**
	 * Cleans up each associated connection and discards the list; the socket is left open.
	 */
	public void cleanup() {

		if (connections != null)
		{
			for (Connection conn : connections) 
			{
				if (conn != null) { conn.cleanup(); }
			}
			connections.clear();
			connections = null;
		}
	}

	@Override
	public boolean isServer() {
		// Always a server: it listens on its bound port for any sender.
		return true;
	}
}
