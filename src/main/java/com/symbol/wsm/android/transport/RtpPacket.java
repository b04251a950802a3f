/*
 * Reads and writes RTP header fields in place in a caller's buffer, with the length kept apart
 * from the buffer's size. Every payload method measures from headerLength(), which reads the CSRC
 * count in byte 0. That count must therefore be set before the payload is placed, and the buffer
 * must be large enough for the header plus the payload.
 */
package com.symbol.wsm.android.transport;

/**
 * An RTP packet (RFC 3550) held in a byte buffer. The payload starts after the fixed 12-byte
 * header and the CSRC list; anything after that, the TE extension included, is payload.
 */
public class RtpPacket {
	byte[] packet;
	int packet_len;

	/**
	 * Wraps buf without copying, so data received into getPacket() is the packet.
	 */
	public RtpPacket(byte[] buf, int len) {
		packet = buf;
		packet_len = len;
	}

	/**
	 * A copy with a buffer of its own.
	 */
	public RtpPacket(RtpPacket other) {
		packet = other.packet.clone();
		packet_len = other.packet_len;
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getLength() {
		return packet_len;
	}

	public void setLength(int len) {
		packet_len = len;
	}

	private int headerLength() {
		// The low four bits of byte 0 count the CSRC words, so a count of 2 gives 12 + 8 = 20.
		return 12 + 4 * (packet[0] & 0x0F);
	}

	public byte[] getPayload() {
		int len = getPayloadLength();
		byte[] payload = new byte[len];
		System.arraycopy(packet, headerLength(), payload, 0, len);
		return payload;
	}

	public int getPayloadLength() {
		// A length shorter than the header gives 0 instead of a negative size.
		return Math.max(packet_len - headerLength(), 0);
	}

	public void setPayloadLength(int len) {
		packet_len = headerLength() + len;
	}

	public void setPayload(byte[] payload, int len) {
		System.arraycopy(payload, 0, packet, headerLength(), len);
		setPayloadLength(len);
	}

	public void setVersion(int version) {
		packet[0] = (byte) ((packet[0] & 0x3F) | ((version & 0x03) << 6));
	}

	public void setPayloadType(int type) {
		packet[1] = (byte) ((packet[1] & 0x80) | (type & 0x7F));
	}

	public int getSequenceNumber() {
		return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
	}

	public void setSequenceNumber(int seqn) {
		packet[2] = (byte) (seqn >> 8);
		packet[3] = (byte) seqn;
	}

	public void setTimestamp(long timestamp) {
		setLong(timestamp, 4);
	}

	public void setSsrc(long ssrc) {
		setLong(ssrc, 8);
	}

	private void setLong(long value, int offset) {
		// Writes the low 32 bits big-endian, so 0x01020304 at offset 4 becomes the bytes 01 02 03
		// 04.
		for (int i = 3; i >= 0; i--) {
			packet[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
