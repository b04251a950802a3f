/*
 * Wraps a bound UDP socket together with the address and port that remote peers should see for it.
 * createUdpSocket binds through createUdpSocket2 and reports the bound IP, replacing a wildcard
 * bind with hostDefaultIp or the local host address. When STUN is enabled both globally and by the
 * call's doStun argument, it asks the configured server for the mapped pair through doStun and
 * findExtIpPort. The static fields are process-wide settings read by every creation call, so they
 * must be set before sockets are made, and doStun can clear stunEnabled for later sockets.
 */
package com.symbol.wsm.android.transport;

import com.symbol.wsm.android.exception.ExceptionGeneralNetworkError;
import com.symbol.wsm.android.tools.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class StunSocket
{
	/**
	 * Reported IP for wildcard binds; ignored when null or empty.
	 */
	public static String hostDefaultIp = null;
		
	/**
	 * When true, createUdpSocket2 binds the wildcard address with only the port, ignoring the
	 * requested IP.
	 */
	public static  boolean isAndroid = false;
	/**
	 * STUN runs only when this and the doStun argument are both true; doStun may reset it to
	 * false.
	 */
	public static  boolean stunEnabled = false;
	/**
	 * stunIp and stunPort name the STUN server; an empty IP or a port of 0 skips the lookup even
	 * when enabled.
	 */
	public static  String stunIp = "";
	public static  int stunPort = 0;
	/**
	 * Last external IP learned by any successful STUN query; null until one succeeds.
	 */
	public static String g_ext_ip = null;
		
	private DatagramSocket socket = null;
	/**
	 * Reported address and port: the bound local values, replaced by the STUN-mapped pair when a
	 * query succeeds.
	 */
	private String extip = "";
	private IpAddress extIpAddr = null;
	private int extport = 0;
	/**
	 * Instances are made only through createUdpSocket, which fills in the fields.
	 */
	private StunSocket() {}
	
	public DatagramSocket getUdpSocket() { return socket; }
    
    public void close() 
    {
      if (socket != null)
      {
        socket.close();
      }
    }
    
	public void setTrafficClass(int opt)
	{
	  if (socket != null)
	  {
	    try { socket.setTrafficClass(opt); }
        catch (SocketException e) { Log.sip.err("setTrafficClass() " + e.toString()); }
	  }
	}
    
	public String getExtIp() { return extip; }

	public int getExtPort() { return extport; }

	/**
	 * Builds the IpAddress from extip on first use and reuses it afterwards.
	 */
	public IpAddress getIpAddress() {
		if (extIpAddr == null)  extIpAddr = new IpAddress(extip);
		return extIpAddr;
	}
		
	public byte[] getAddress() 
	{
		return getIpAddress().getInetAddress().getAddress();
	}
		
	public static StunSocket createUdpSocket(String ip, int port, boolean doStun) throws ExceptionGeneralNetworkError {
		return createUdpSocket(new IpAddress(ip), port, doStun);
	}
	
	public static StunSocket createUdpSocket(IpAddress ip, int port, boolean doStun) throws ExceptionGeneralNetworkError 
	{
		StunSocket s = new StunSocket();
						
		s.socket = createUdpSocket2(ip, port); 
		s.extip = s.socket.getLocalAddress().getHostAddress();
		if (s.extip.equalsIgnoreCase("0.0.0.0") || s.extip.equalsIgnoreCase("::"))
		{
			if (hostDefaultIp != null && hostDefaultIp.length() > 0)
			{
				s.extip = hostDefaultIp;
			}
			else
			{
				s.extip = IpAddress.getLocalHostAddress().toString();
			}
		}
		
		// Loopback falls back to the requested IP when one was given; with ip null it stays
		// 127.0.0.1.
		if (s.extip.equalsIgnoreCase("127.0.0.1") && ip != null) {
			s.extip = ip.toString();
		}
		
		// Port 0 asks for an ephemeral port, so the real port is read back after binding.
		s.extport = s.socket.getLocalPort();
		if (stunEnabled && doStun) {
			// find external ip out of STUN server
			if (stunIp.length() > 0 && stunPort > 0) 
			{
				s.doStun();
			}
		}
	
		Log.sip.inf2(Log.Module.TEA.name(),"Created StunSocket at local IP=" + s.socket.getLocalAddress().getHostAddress() + " port=" 
								+ s.socket.getLocalPort() +
		                        " ext Ip=" + s.extip + " port=" + s.extport + " StunSocket.hostDefaultIp="+hostDefaultIp);
		return s;
	}
	
	/**
	 * Creates the socket unbound so address reuse can be switched on before bind, where it takes
	 * effect. Each failure is rethrown as ExceptionGeneralNetworkError with the cause's text.
	 */
	private static synchronized DatagramSocket createUdpSocket2(IpAddress ipaddr, int port) throws ExceptionGeneralNetworkError 
	{		
		InetSocketAddress saddr;		
		InetAddress address = null;
		Log.sip.inf("createUdpSocket input ip=" + ipaddr + ", port=" + port);
						
		DatagramSocket s;
		try { s = new DatagramSocket(null); }
		catch (SocketException e1)
		{
			throw new ExceptionGeneralNetworkError(e1.toString()); 
		}
		try { s.setReuseAddress(true); }
		catch (SocketException e) { throw new ExceptionGeneralNetworkError(e.toString()); }
		if (isAndroid) 
		{
			saddr = new InetSocketAddress(port);
		} else {
			// A null ipaddr leaves address null, which InetSocketAddress treats as the wildcard
			// address.
			saddr = new InetSocketAddress(ipaddr != null ? ipaddr.getInetAddress() : address, port);
		}
		
		try { s.bind(saddr); } 
		catch (SocketException e) { throw new ExceptionGeneralNetworkError(e.toString()); }
		Log.sip.inf("createUdpSocket output ip=" + s.getLocalAddress() + ", port=" + s.getLocalPort());
		return s;
	}
	
	public static class ExtIpPort
	{
		public String ip;
		public int port;
		public ExtIpPort(String eIp, int ePort) { ip = eIp; port = ePort; }
	}
		
	/**
	 * Sends a 4-byte request and reads the reply, with four attempts of one second each, so it
	 * blocks up to about four seconds. Returns null on a lookup, send or receive error or when no
	 * reply comes; the socket's timeout stays at one second afterwards.
	 */
	public static ExtIpPort findExtIpPort(DatagramSocket s, String sIp, int sPort)
	{
	  Log.sip.inf("STUN: start STUN for sIp=" + sIp + " port=" + sPort + " s=" + s.getLocalPort());

	  byte[] buf = new byte[128];
	  DatagramPacket packet = new DatagramPacket(buf, buf.length);
	  
	  // 1 second receive timeout per attempt
      try { s.setSoTimeout(1000); }
      catch (SocketException e) { Log.sip.pe(e); }
      
	  // Pre-decrement runs the loop with iter 3, 2, 1, 0: four attempts.
	  int iter = 4;
      
	  while (--iter >= 0) 
	  {
	    String eIp;
	    int ePort;

	    // Rewritten each pass because the previous receive may have overwritten the shared buffer.
	    buf[0] = 'S';
	    buf[1] = 'T';
	    buf[2] = 'U';
	    buf[3] = 'N';
	    // send request to the STUN server
	    packet.setLength(4);
	    try 
	    {
	      packet.setAddress(InetAddress.getByName(sIp));
	      packet.setPort(sPort);
	      Log.sip.wrn("STUN: send request iter=" + iter);
	      s.send(packet);
	    } catch (UnknownHostException e) {
	      Log.sip.err("STUN: Cannot find ip address for " + sIp);
	      return null;
	    } catch (IOException e) {
	      Log.sip.err("STUN: Cannot send" + e.toString());
	      return null;
	    }
	    // recv response from stun server
	    packet.setLength(buf.length);
	    try 
	    {
	      s.receive(packet);
	      Log.sip.wrn("STUN: recved len=" + packet.getLength());
	      // parse response to get external Ip and external port
	      byte[] b = new byte[4];
	      // Bytes 6-7 hold the port big-endian and bytes 8-11 an IPv4 address; e.g. 0x13 0xC4
	      // gives (19 << 8) + 196 = 5060. Masking with 0xFF keeps Java's signed bytes above 127
	      // from going negative.
	      System.arraycopy(packet.getData(), 6, b, 0, 2);
	      ePort = ((b[0] & 0xFF) << 8) + (b[1] & 0xFF);
	      System.arraycopy(packet.getData(), 8, b, 0, 4);
	      eIp = "" + (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
	      Log.sip.dbg("STUN: sIp=" + sIp + " sPort=" + sPort +
	                  " eIp=" + eIp + " ePort=" + ePort);
	    } catch (InterruptedIOException e) {
	      // A timeout uses up one attempt and sends the request again.
	      continue;
	    } catch (IOException e) {
	      Log.sip.err("STUN: Cannot recv from socket " + e.toString());
	      return null;
	    }
	    return new ExtIpPort(eIp, ePort);
	  }
	  Log.sip.err("STUN: failed to recv response...");
	  return null;
	}
	
	/**
	 * On success stores the mapped pair and publishes the IP in g_ext_ip; on failure the local
	 * values stay.
	 */
	private void doStun() {
		ExtIpPort eip = findExtIpPort(socket, stunIp, stunPort);
		if (eip != null) {
			extip = eip.ip;
			extport = eip.port;
			
			g_ext_ip = extip;
		}
	
		// Equal mapped and bound pairs mean no address translation, so STUN is switched off for
		// sockets created later. After a failed query this can also match, since extip still holds
		// a local value.
		if (extip.equals(socket.getLocalAddress().getHostAddress()) &&
	        extport == socket.getLocalPort())
		{
			// the external ip doesn't include nat, no need to enable stun
			Log.sip.wrn("StunSocket will disable NAT");
			stunEnabled = false;
		}
	}
	
	
}
