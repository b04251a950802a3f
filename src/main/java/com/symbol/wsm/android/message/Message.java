/*
 * Holds a text payload decoded from a string, bytes or a datagram, plus the transport name, remote
 * address and port, which the setters fill in after construction.
 */
package com.symbol.wsm.android.message;

import java.net.DatagramPacket;

public class Message {

	public String message;
    public String transport_proto;
	public String remote_addr;
	public int remote_port;
	
	public Message() {
	}
	public Message(String message) {
	  this.message = message;
    }
	public Message(byte[] buffer) {
      // Decodes the whole array with the platform default charset.
      this.message = new String(buffer);
    }
	public Message(byte[] buffer, int offset, int length) {
      this.message = new String(buffer, offset, length);
    }
	public Message(DatagramPacket pkt) {
      // Uses only the packet's offset and length, so bytes in a reused buffer past the received
      // data are left out.
      this.message = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());
    }
	
	public void setRemoteAddress(String addr) {
	  remote_addr = addr;
    }
	public void setRemotePort(int port) {
	  remote_port = port;
    }
	public void setTransport(String transp) {
      transport_proto = transp;
    }
	
}
