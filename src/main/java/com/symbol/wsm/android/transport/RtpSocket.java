/*
 * Sends and receives RTP packets over an existing DatagramSocket, addressing every outgoing
 * datagram to one stored remote address and port. The receive methods record how many bytes
 * arrived in the RtpPacket's packet_len, and send_new1 sends only that many bytes.
 */
package com.symbol.wsm.android.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// RTP over UDP

public class RtpSocket {

    DatagramSocket socket;

    InetAddress r_addr;
    int r_port;
    
    /**
     * Leaves the remote address null, so sending or getRemoteAddrStr only work after using the
     * connected constructor.
     */
    public RtpSocket(DatagramSocket datagram_socket) {
        this.socket = datagram_socket;
        this.r_addr = null;
        this.r_port = 0;
    }
    
    public String getRemoteAddrStr() {
    	return r_addr.getHostAddress() + ":" + r_port;
    }

    /* Connected Constructor */
    
    public RtpSocket(DatagramSocket datagram_socket,
            InetAddress remote_address, int remote_port) {
        this.socket = datagram_socket;
        this.r_addr = remote_address;
        this.r_port = remote_port;
    }
    
    public DatagramSocket getDatagramSocket() {
        return this.socket;
    }
    
    /* Returns the datagram... */
    
    public DatagramPacket receive_new(RtpPacket rtpp) throws IOException {
        // Receives into the whole rtpp.packet buffer; a datagram longer than the buffer is cut off
        // by DatagramSocket.receive.
        DatagramPacket datagram = new DatagramPacket(rtpp.packet,rtpp.packet.length);
        socket.receive(datagram);
        rtpp.packet_len = datagram.getLength();
        return datagram;
    }
    
    /* Receives into the given datagram and records its length in the RTP packet */
    
    public DatagramPacket receive(DatagramPacket datagram, RtpPacket rtpp) throws IOException {
        socket.receive(datagram);
        rtpp.packet_len = datagram.getLength();
        return datagram;
    }
    
    /* Sends the RTP packet to the remote address */
    
    public void send_new1(RtpPacket rtpp) throws IOException {
        // Sends only the first packet_len bytes of the buffer.
        DatagramPacket datagram = new DatagramPacket(rtpp.packet, rtpp.packet_len);
        datagram.setAddress(this.r_addr);
        datagram.setPort(this.r_port);
        socket.send(datagram);
    }
    
    /* Sends the datagram to the remote address */
    
    public void send(DatagramPacket datagram) throws IOException {
        datagram.setAddress(this.r_addr);
        datagram.setPort(this.r_port);
        socket.send(datagram);
    }
    
    /**
     * Has no body, so the wrapped socket stays open after this call.
     */
    public void close() {
    }
}
