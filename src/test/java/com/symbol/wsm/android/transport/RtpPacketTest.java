/*
 * Sends an RTP packet over loopback UDP and reads it back. The packet is filled the same way the
 * sender fills it and read the same way the receiver reads it. The test checks the 12-byte header
 * and the payload offset after the round trip, and that a copied packet does not share its bytes
 * with the original.
 */
package com.symbol.wsm.android.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpPacketTest {

	@Test
	public void packetFilledAsTheSenderDoesIsReadBackByTheReceiver() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		DatagramSocket in = new DatagramSocket(0, lo);
		DatagramSocket out = new DatagramSocket(0, lo);
		// The timeout keeps the receive step from blocking forever if the datagram never arrives.
		in.setSoTimeout(2000);

		// RtpSender: a buffer of frame size + 12, the payload read in at offset 12.
		byte[] rtpData = new byte[20 + 12];
		for (int i = 0; i < 20; i++) {
			rtpData[12 + i] = (byte) (i + 1);
		}
		RtpPacket sent = new RtpPacket(rtpData, rtpData.length);
		sent.setPayloadType(18);
		sent.setVersion(2);
		// 40000 is above the largest signed 16-bit value, so reading it back intact shows the
		// sequence number is treated as unsigned.
		sent.setSequenceNumber(40000);
		sent.setTimestamp(160);
		sent.setPayloadLength(20);
		sent.setSsrc(0x12345678L);
		new RtpSocket(out, lo, in.getLocalPort()).send_new1(sent);

		// RtpReceiver: a packet over its receive buffer, filled by the socket.
		RtpPacket received = new RtpPacket(new byte[1024], 0);
		new RtpSocket(in).receive_new(received);

		// The length is the 12-byte header plus the 20-byte payload.
		assertEquals(32, received.getLength());
		// In the standard RTP header, version 2 with no padding, extension or CSRCs gives a first
		// byte of 0x80.
		assertEquals(0x80, received.getPacket()[0] & 0xFF);
		assertEquals(18, received.getPacket()[1]);
		assertEquals(40000, received.getSequenceNumber());
		// Bytes 4 to 7 hold the timestamp 160 big-endian, and bytes 8 to 11 hold the SSRC.
		assertArrayEquals(new byte[] { 0, 0, 0, (byte) 160, 0x12, 0x34, 0x56, 0x78 },
				Arrays.copyOfRange(received.getPacket(), 4, 12));
		assertEquals(20, received.getPayloadLength());
		assertArrayEquals(Arrays.copyOfRange(rtpData, 12, 32), received.getPayload());

		// The jitter buffer's copy keeps its bytes when the receive buffer is reused.
		RtpPacket kept = new RtpPacket(received);
		received.setSequenceNumber(1);
		assertEquals(40000, kept.getSequenceNumber());
		in.close();
		out.close();
	}
}
