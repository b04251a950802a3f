package com.symbol.wsm.android.transport;

import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.NetworkObserver;
import com.symbol.wsm.android.te.ua.TEStateEvent;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.Log.Module;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Receiver thread for one channel's multicast group. It sends to the group and hands received
 * datagrams to the listener. The thread is started inside the constructor.
 */
public class MulticastTransport extends Thread implements Transport
{
	public MulticastSocket getSocket() {
		return socket;
	}
	
	private String locip;
	MulticastSocket     socket = null;
	TEChannel  channel;
	private Object socketLock = new Object();
	int port;
	InetAddress multicastGroup;
	String ipgroup;
	int      socket_timeout;

	// keep alive time
	long     alive_time;
	// minimum length of packet
	int      minimum_length;
	// if in quit state
	boolean  stop;
	boolean is_running;
	TransportListener 	listener;
	/**
	 * Static, so one flag is shared by the transports of all channels.
	 */
	static boolean onGroupCall = false;


	public static void setOnGroupCall(boolean onGroupCall) {
		MulticastTransport.onGroupCall = onGroupCall;
	}
	public static boolean isOnGroupCall() {
		return onGroupCall;
	}
	/**
	 * Constructor
	 * @param locip local ip of the network interface to use
	 * @param port listening port
	 * @param ipgroup multicast group address
	 * @param listener transport listener
	 * @param channel channel using this transport
	 */
	public MulticastTransport(String locip,int port, String ipgroup, TransportListener listener, TEChannel channel) throws IOException
	{
		super();
		this.channel = channel;
		this.listener = listener;
		// Receive wakes up every 60000 ms even without traffic, so the loop re-checks stop.
		socket_timeout = 60000;
		alive_time = 0;
		// 12 bytes is the fixed RTP header length. Shorter datagrams are never delivered.
		minimum_length = 12;
		stop = false;
		is_running = true;
		this.port = port;
		this.locip = locip;
		this.ipgroup = ipgroup;
		// A failed lookup of the group name surfaces as an IOException from the constructor.
		this.multicastGroup = InetAddress.getByName(ipgroup);
		// The socket must exist before start(), because run() uses it at once.
		this.socket = createMulticastSocket();
		init();
		start();
		setName("MulticastTransport Channel #" + channel.getId());
	}

	/** Inits the transport */
	private void init() {
	}
	public String getIpgroup() {
		return ipgroup;
	}
	/**
	 * Gets the port
	 * 
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	@Override
	public String getTransportId()
	{
		return Connection.buildServerId(getProtocol(), getLocalIp(), getLocalPort());
	}
	/**
	 * Creates the multicast socket bound to the port and joins the group on the local interface
	 */
	private MulticastSocket createMulticastSocket() throws IOException {
		MulticastSocket s = new MulticastSocket(port);
		// locip must be an address assigned to a local interface. The group is joined on that
		// interface only.
		NetworkInterface nInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(locip));
		Log.te.dbg2(Module.MTP.name(),"Network Interface used is : " + nInterface.getDisplayName() + " locip: " + locip);
		s.setNetworkInterface(nInterface);
		// In java.net, true disables loopback, so the socket should not receive its own group
		// traffic. run() also drops datagrams whose source is the local IP.
		s.setLoopbackMode(true);
		SocketAddress localaddr = new InetSocketAddress(multicastGroup,port);
		s.joinGroup(localaddr,nInterface);
		s.setTimeToLive(128);
		return s;
	}
	/**
	 * Gets channel object for this transport
	 * 
	 * @return the channel
	 */
	public TEChannel getChannel() {
		return channel;
	}

	/**
	 * Sets the channel that uses this transport
	 * 
	 * @param channel
	 *            the channel to set
	 */
	public void setChannel(TEChannel channel) {
		this.channel = channel;
	}

	/**
	 * Returns 'udp' Protocol implemented by this transport
	 * 
	 * @return UDP
	 */
	@Override
	public String getProtocol() {
		return "UDP";
	}

	public String getLocalIpParam()
	{
		return this.locip;
	}

	/**
	 * Returns local ip address
	 * 
	 * @return ip address in string format
	 */
	@Override
	public String getLocalIp() {
		String ip = "0.0.0.0";
		if(socket == null){return ip;}
		if(socket.getLocalAddress() != null)
			ip = socket.getLocalAddress().getHostAddress();
		return ip;
	}

	/**
	 * Returns local port of the transport
	 * 
	 * @return port incase socket is available otherwise 0 is returned
	 */
	@Override
	public int getLocalPort() {
		return socket != null ? socket.getLocalPort() : 0;
	}

	/**
	 * 
	 * Sends data to the multicast group
	 * 
	 * @param data
	 *            data to be sent
	 * @param len
	 *            user defined length. if len == data.len use below public void
	 *            sendMessage(byte[] data) instead
	 * 
	 * @throws IOException
	 */
	@Override
	public void sendMessage(byte[] data, int len) throws IOException 
	{
		if (socket != null) 
		{
			DatagramPacket packet = new DatagramPacket(data, len);
			packet.setAddress(multicastGroup);
			packet.setPort(port);
			// Once halted, sends are silently dropped instead of throwing.
			if (stop) return;
			else
			{
				Log.te.dbg("mc sending to "+multicastGroup+" port="+port+" len="+len,Log.Module.MTP.name());
				socket.send(packet);
			}
			
		}
	}

	/**
	 * 
	 * Sends data to the multicast group.
	 * 
	 * @param data
	 *            data to be sent
	 * @exception IOException
	 *                should be in case of send problem
	 * 
	 * 
	 */
	@Override
	public void sendMessage(byte[] data) throws IOException {
		sendMessage(data, data.length);
	}

	/** Sends a String */
	public void sendMessage(String msg) throws IOException {
		sendMessage(msg.getBytes(), msg.length());
	}

	/** Sends data to a given remote address and port */
	@Override
	public void sendMessage(String data, IpAddress dest_ipaddr,
			int dest_port) throws IOException {
		sendMessage(data.getBytes(), data.length(), dest_ipaddr, dest_port);
	}

	/** Sends data to a given remote address and port */
	@Override
	public void sendMessage(byte[] data, String dest_ipaddr, int dest_port)
			throws IOException {
		sendMessage(data, data.length, IpAddress.getByName(dest_ipaddr),
				dest_port);
	}

	/** Sends data to a given remote address and port */
	@Override
	public	void sendMessage(byte[] data, int len, IpAddress dest_ipaddr, int dest_port) throws IOException
	{
		if (socket != null)
		{
			DatagramPacket packet = new DatagramPacket(data, len);
			packet.setAddress(dest_ipaddr.getInetAddress());
			packet.setPort(dest_port);
			if (stop) return;
			else
			{
				socket.send(packet);
			}
		}
	}



	/** Halt the thread */
	@Override
	public synchronized void halt()
	{
		synchronized (socketLock) {
			Log.te.dbg("Halt thread of Channel " + channel.getId(), Log.Module.MTP.name());
			if (socket != null && !stop) {
				stop = true;
				// send a dummy packet to the own socket so the blocking receive returns
				try {
					// The four-byte packet is below minimum_length and stop is already set, so the
					// loop exits without delivering it. If this send fails, exit waits for the
					// next receive timeout.
					DatagramPacket pkt = new DatagramPacket(new byte[4], 4,
							socket.getLocalAddress(), socket.getLocalPort());
					socket.send(pkt);
				} catch (Exception e) {
					Log.te.wrn("halt()_2 **this exception is ok** "
							+ e.toString(), Log.Module.MTP.name());
				}
				Log.te.dbg(
						"Halt done 1: Flag Stop set to true for channel "
								+ channel.getId(), Log.Module.MTP.name());
			} else {
				Log.te.dbg("Halt done 0: Socket is either null or stopped",
						Log.Module.MTP.name());
			}
		}
	}


	/** Gets Socket description */
	@Override
	public String toString()
	{
		return (socket != null) ? "udp:" + socket.getLocalAddress() + ":"
				+ socket.getLocalPort() : null;
	}

	/**
	 * Socket receiver thread
	 */
	@Override
	public void run()
	{
		DatagramPacket packet;
		byte[] buf = new byte[4096];
		packet = new DatagramPacket(buf, buf.length);
		String localIP = WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost);
		Exception error = null;
		Log.te.dbg(" ---- Started Socket on Channel ID ---- "+getName(),""+Module.MTP);
		if(packet_queue == null)
		{
			packet_queue = new LinkedList<PTTMap<Connection,DatagramPacket>>();
		}
		try
		{
			Connection connection;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			socket.setSoTimeout(socket_timeout);
			while (!stop)
			{
				try
				{
					socket.receive(packet);
					count++;
				}
				catch (InterruptedIOException e)
				{ 
					// SocketTimeoutException is an InterruptedIOException, so a timeout just loops
					// back to the stop check.
					continue; 
				}
				if(stop)
				{
					break;
				}
				synchronized (socketLock)
				{
					// A fresh Connection is made per datagram. Its remote port is the group port,
					// not the sender's source port.
					connection = new Connection(this, packet.getAddress().getHostAddress(), port);
					if(Log.te.getLevel() >= Log.DBG)
					{
						int rtp_packet_length = packet.getLength();
						RtpPacket rtp_packet = new RtpPacket(new byte[rtp_packet_length],packet.getLength());
						System.arraycopy(packet.getData(), 0, rtp_packet.getPacket(), 0, packet.getLength());
						rtp_packet.setLength(packet.getLength());
						Log.te.dbg2(""+Module.MTP,"--- Receiving data on channel id: " + channel.getId() + "  Sequence Number = " + rtp_packet.getSequenceNumber() + " address = " + packet.getAddress().getHostAddress() + " Connection ID" + connection.getId());
					}
					else
					{
						Log.te.dbg2(""+Module.MTP,"--- Receiving data on channel id: " + channel.getId() + " address = " + packet.getAddress().getHostAddress() + " Connection ID" + connection.getId());
					}
					if (packet.getLength() >= this.minimum_length) 
					{
						String remoteIP = packet.getAddress().getHostAddress();
						if(remoteIP.equals(NetworkObserver.getInstance().getLocalIP()))
						{
							Log.te.dbg2(Module.MTP.name(), " Ignoring same IP as localhost "+ remoteIP);
							continue;
						}

						// While this channel has initiated a call, received datagrams are not
						// delivered; they only decide precedence. When compareIp returns 1 for the
						// remote IP against the configured local IP, the local group send is
						// terminated.
						if(channel.isOnCallInitiated()) 
						{
							resetCallData();
							Log.te.dbg2(Module.MTP.name(),"Comparing IP Address remote IP " + remoteIP +"  local IP " + localIP);
							if(channel.isOnCallInitiated()) {
								if(localIP != null && TEChannelManager.compareIp(remoteIP, localIP )==1)
								{
									Log.te.dbg2(Module.MTP.name(),remoteIP + "  gets precedence over " + localIP+ ". Hence stopping Group Call Sending!!!");
									TEStateMachine.getInstance().postEvent(TEStateEvent.GC_SEND_TERMINATE);
								}
								continue;
							}
							else if(!channel.equals(TEStateMachine.getCurrentChannel()))
							{
								continue;
							}
							Log.te.dbg2(""+Module.MTP," Received from different IP... "+ remoteIP);

						}
						synchronized (packet_queue) 
						{
							packet_queue.offer(new PTTMap<Connection,DatagramPacket>(connection,(DatagramPacket)packet));
						}
						// The Runnable is invoked directly, so the listener runs on this thread
						// with socketLock held. The same packet and buffer are reused by the next
						// receive, so the listener must copy any data it keeps.
						new Runnable() {
							@Override
							public void run() {
								PTTMap<Connection, DatagramPacket> ptt_map;
								synchronized (packet_queue) {
									ptt_map = packet_queue.poll();
								}
								if (ptt_map != null) 
								{
									Connection connection = ptt_map.connection;
									DatagramPacket packet = ptt_map.packet;
									if(Log.te.getLevel() >= Log.DBG)
									{
										RtpPacket rtp_packet = new RtpPacket(new byte[packet.getLength()],packet.getLength());
										System.arraycopy(packet.getData(), 0, rtp_packet.getPacket(), 0, packet.getLength());
										rtp_packet.setLength(packet.getLength());
										Log.te.dbg2(""+Module.MTP,"Processing Sequence Number = " + rtp_packet.getSequenceNumber());
									}
									if (listener != null)
									{ 
										listener.onReceivedData(connection, packet.getData(), packet.getLength());
									}
								}
							}
						}.run();
						// Holds the id of the connection whose datagram was delivered last.
						clientID = connection.getId();
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.te.wrn("run() **this exception is ok** "+e.toString() + " stop = " + stop + " Channel " + channel.getId() + packet.getLength() + ":" + packet.getData().length,Module.MTP.name());
			// Any exception other than a timeout ends the loop. error stays null on a normal halt
			// and is passed to the listener.
			error = e;
			Log.te.pe(e);
			e.printStackTrace();
		}
		is_running=false;
		processServiceTerminated(error);
		Log.te.dbg("Stopped data receiver thread of channel ID : "+channel.getId()+", Packet count is : " + count, Module.MTP.name());
		// count is an instance field, so this reset only affects this transport's next log line.
		count = 0;
	}
	public void processServiceTerminated(Exception error) {
		synchronized (socketLock) 
		{
			Log.te.dbg("processServiceTerminated()",Log.Module.MTP.name());
			// The receiver thread has ended and is not started again, so the transport stays
			// stopped.
			stop = true;
			if(listener != null)
				listener.onTransportTerminated(this, error);
			if(socket != null) {
				try {
					Log.te.dbg2(Module.MTP.name(),"Closing socket on channel : " + channel.getId() + " at port : " + socket.getLocalPort());
					socket.leaveGroup(multicastGroup);
					socket.close();
				} catch (Exception e) {
					Log.te.wrn("socket leaveGroup() **this exception is ok** "+e.toString(), Log.Module.MTP.name());
					socket.close();
				}
			}
			resetCallData();
			socket = null;
			listener = null;

			if(packet_queue!=null)
			{
				if(!packet_queue.isEmpty())
					packet_queue.clear();
				packet_queue = null;
			}
		}
	}

	/**
	 * Resets the call-received flag of the channel
	 * 
	 * @return always false
	 */
	public boolean resetCallData() {
		channel.setOnCallReceived(false);
		return false;
	}

	/**
	 * Checks whether the thread is stopped or not
	 * 
	 * @return true on stopped state otherwise false
	 */
	@Override
	public boolean isStopped() {
		return stop && socket == null;
	}

	@Override
	public boolean doConnect(String remoteAddr, int remotePort) throws Exception {
		return true;
	}

	/**
	 * Returns remote ip
	 * 
	 * @return ip address in string format
	 */
	@Override
	public String getRemoteIp() {
		return (socket == null || socket.getRemoteSocketAddress() == null) ? ""
				: socket.getRemoteSocketAddress().toString();
	}

	/**
	 * Returns remote port
	 * 
	 * @return port
	 */
	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public TransportListener getListener() {
		return listener;
	}

	/**
	 * Connections are not tracked: this returns null, and associateConnection keeps nothing.
	 */
	@Override
	public List<Connection> getAssociatedConnections() {
		return null;
	}

	@Override
	public void associateConnection(Connection conn) {

	}

	@Override
	public void cleanup() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			Log.te.dbg2(Log.Module.MTP.name(),"Exception at OnInterceptTouchEvent " + e);
			Log.te.pe(e);
			e.printStackTrace();
		}
	}

	@Override   public boolean isServer() 
	{ 
		return true; 
	}


	int count = 0;
	String clientID;
	Queue<PTTMap<Connection,DatagramPacket>> packet_queue;
	/**
	 * Pairs a connection with its datagram while it waits in packet_queue.
	 */
	class PTTMap<T,P>
	{
		public T connection;
		public P packet;
		public PTTMap(T connection,P packet)
		{
			this.connection = connection;
			this.packet = packet;
		}
	}
	public String getClientID() {
		return clientID;
	}
}
