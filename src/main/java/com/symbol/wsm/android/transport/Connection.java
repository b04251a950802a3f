/*
 * Wraps one remote endpoint (IP and port) on top of a Transport and exposes it through
 * NetConnectionInterface. The constructor registers itself with the transport and builds a text id
 * from the local address, remote address and protocol. Sends go through the transport to the
 * stored remote address. After cleanup() clears the transport reference, isConnected, localPort,
 * localIp and protocol fall back to disconnected defaults, and sends do nothing.
 */
package com.symbol.wsm.android.transport;

import com.symbol.sip.interfaces.NetConnectionInterface;
import com.symbol.wsm.android.tools.Log;

import java.io.IOException;
import java.util.Locale;

public class Connection implements NetConnectionInterface
{
	private String mRemoteIp;
    private int mRemotePort;
	
    // set to null when clean-up
    private  Transport	transport;
    private 	String			id;		
    private  IpAddress      mRemoteIpAddr;
    
    
    public static final String  paddingOut = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n";
    

    public Connection(Transport tr, String remIp, int remPort)
    {
    	transport = tr;
		// Registration happens before the remote fields and id are set, so during this call the
		// transport sees this object with those fields still unset.
		transport.associateConnection(this);
    	mRemoteIp = remIp;
    	mRemoteIpAddr = new IpAddress(remIp);
    	mRemotePort = remPort;
    	id = Connection.buildClientId(transport.getProtocol(), tr.getLocalIp(), tr.getLocalPort(), 
    			mRemoteIp, mRemotePort);
    }
    
    
    public static String buildClientId(String protocol, String ip, int port, String remIp, int remPort)
    {
    	return ip + ":" + port + "-" + remIp + ":" + remPort + "-" + protocol;
    }
    
    
    public static String buildServerId(String protocol, String ip, int port)
    {
    	return "SRV:" + protocol + ":" + ip + ":" + port;
    }
    
    @Override
    public boolean isConnected()
    {
    	return transport != null && ! transport.isStopped();
    }
    
    @Override
    public void halt()
    {
    	// Only non-UDP transports are halted here; a UDP transport keeps running, and a null
    	// transport is ignored.
    	if(transport != null && !(transport.getProtocol().equalsIgnoreCase("UDP")))
    	{
    		transport.halt();
    	}
    }

    
	@Override
	public String localIp()
	{
		String  locIp;
		
		if(transport == null)
		{
			// return some default host address
			locIp = IpAddress.getLocalHostAddress().getInetAddress().getHostAddress();
		}
		else
		{
			locIp = transport.getLocalIp();
			// A wildcard bind address is replaced by the STUN host address when one is set,
			// otherwise by the default local host address.
			if(locIp.equals("0.0.0.0"))
			{
				if(StunSocket.hostDefaultIp == null)
				{
					// return some default host address
					locIp = IpAddress.getLocalHostAddress().getInetAddress().getHostAddress();
				}
				else
				{
					locIp =  StunSocket.hostDefaultIp;
				}
			}
		}
    	
    	return  locIp;
	}
	
	
	@Override
	public int localPort()
	{
		return transport == null ? 0 : transport.getLocalPort();
	}


    public String protocolStr()
    {
		return  transport.getProtocol();
    }
	
	
	@Override
    public NetProtocols protocol()
    {
		// Protocol names are compared case-insensitively; a missing transport or an unrecognised
		// name maps to UDP.
		return  transport == null ? NetProtocols.UDP :  
			(transport.getProtocol().equalsIgnoreCase("UDP") ? NetProtocols.UDP :
				(transport.getProtocol().equalsIgnoreCase("TCP") ? NetProtocols.TCP : 
					(transport.getProtocol().equalsIgnoreCase("TLS") ? NetProtocols.TLS : NetProtocols.UDP)));
    }

	
	@Override
    public String remoteIp()
	{
		return  mRemoteIp;
	}
	
	
	@Override
    public int remotePort() 
	{
		return  mRemotePort;
	}

    
	public Transport transport()
	{
		return transport;
	}
    
    
	public String getId()
	{
		return id;
	}

    @Override
	public String toString()
	{
		return id;
	}

	
	/**
	 * send data
	 * @param data  (byte array)
	 * @param len
	 * @return 0 if successful, otherwise -1 (-1 if IO exception occurred during message sending to socket)
	 */
    public int sendMessage(byte[] data, int len)
    {
        try
        {
            // With no transport the data is dropped but 0 is still returned, the same as a
            // successful send.
            if(transport != null)
            {
                transport.sendMessage(data, len, mRemoteIpAddr, mRemotePort);
            }
            return 0;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

	@Override
	public int sendMessage(byte[] data)
	{
		return sendMessage(data, data.length);
	}

	
	public int send(byte[] data)
	{
        Log.sip.inf(">>> Send to " + getId() + " len=" + data.length);
        // The whole payload is logged, decoded with the platform default charset and framed above
        // and below by the padding line.
        Log.sip.dbg("\n" + Connection.paddingOut + new String(data, 0, data.length) + paddingOut);
		return sendMessage(data, data.length);
	}
	
	
	public Transport getTransport()
	{
		return transport;
	}
	
	
	public static void setTransportThreadPriority()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
	}
	
	
	/**
	 * Cleanup data
	 */
	public void cleanup()
	{
		// Only the reference is dropped; the transport itself is not halted or closed here.
		transport = null;
	}
    
    
    @Override
    public String	id()
    {
    	return  this.id;
    }
    
    
    @Override
    public String protocolName()
    {
    	return  transport.getProtocol().toLowerCase(Locale.ENGLISH);
    }
    
    
	@Override
	public Transport  netTransport()
	{
		return  this.transport;
	}
	
	
	@Override
	public	String	remoteHostPort()
	{
	
		return	this.remoteIp() + ":" + this.remotePort();
	}
	
}
