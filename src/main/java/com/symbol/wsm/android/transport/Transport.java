/*
 * Declares what a transport offers: sending to a fixed or explicit destination, reporting local
 * and remote endpoints, stopping, and tracking the connections carried over it, with events going
 * to its TransportListener.
 */
package com.symbol.wsm.android.transport;

import java.io.IOException;
import java.util.List;

public interface Transport
{
        /**
         * 4096 bytes; UdpTransport sizes its receive buffer with it, and DatagramPacket truncates
         * longer datagrams.
         */
        public static final int MAX_BUF_SIZE = 1024 * 4;
        /**
         * 60 seconds in milliseconds; UdpTransport uses it as the receive timeout between checks
         * of its stop flag.
         */
        public static final int SOCKET_TIMEOUT = 60 * 1000;

        public static final String TRANSPORT_UDP = "UDP";
        public static final String TRANSPORT_TCP = "TCP";
        public static final String TRANSPORT_TLS = "TLS";

        public String getProtocol();
        public String getLocalIp();
        public int getLocalPort();

        public void sendMessage(byte[] data) throws IOException;
        public void sendMessage(byte[] data, int len) throws IOException;
        public void sendMessage(String data, IpAddress ipaddr, int port) throws IOException;
        public void sendMessage(byte[] data, String ipaddr, int port) throws IOException;
        public void sendMessage(byte[] data, int len, IpAddress ipaddr, int port) throws IOException;
        public void halt();
        public boolean isStopped();
        public boolean doConnect(String ipaddr, int port) throws Exception;
        public String getRemoteIp();
        public int getRemotePort();
        public String getTransportId();
        public TransportListener getListener();
        public List<Connection> getAssociatedConnections();
        public void associateConnection(Connection conn);
        public void cleanup();
        public boolean isServer();
        @Override
        public String toString();
}
