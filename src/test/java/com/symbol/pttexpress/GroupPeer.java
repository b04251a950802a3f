/*
 * Acts as another radio for the tests. It receives the app's multicast packets on loopback, sends
 * packets in the app's own TE form from a different loopback address, and converts between 16-bit
 * samples and G.729 frames. toneShare measures how much of decoded audio is the 1 kHz tone, so
 * tests can tell that the mic's tone reached the far side. receive and next loop on a 200 ms
 * socket timeout until a deadline. send opens a fresh socket for each packet so the source address
 * can be chosen.
 */
package com.symbol.pttexpress;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import com.symbol.wsm.android.audio.G729;

/**
 * Another radio on a channel: a multicast socket on the loopback interface, joined to the group,
 * sending from its own loopback address.
 */
public class GroupPeer {
	/**
	 * The group address and port that send targets; socket is joined to them and used only for
	 * receiving.
	 */
	final InetAddress group;
	final int port;
	final MulticastSocket socket;

	public GroupPeer(String group, int port) throws Exception {
		this.group = InetAddress.getByName(group);
		this.port = port;
		// The loopback interface. Joining and sending on it keeps the multicast traffic on this
		// machine.
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		socket = new MulticastSocket(port);
		socket.setNetworkInterface(lo);
		socket.joinGroup(new InetSocketAddress(this.group, port), lo);
		// A short timeout lets next check its deadline every 200 ms instead of blocking
		// indefinitely.
		socket.setSoTimeout(200);
	}

	/** The packets that arrive from the app (127.0.0.1) within the time given. */
	public List<byte[]> receive(long ms) throws Exception {
		return receive(socket, ms);
	}

	/** The datagrams from 127.0.0.1 that arrive at the socket within the time given. */
	static List<byte[]> receive(DatagramSocket socket, long ms) throws Exception {
		List<byte[]> packets = new ArrayList<byte[]>();
		long end = System.currentTimeMillis() + ms;
		for (DatagramPacket p; (p = next(socket, end)) != null;) {
			if (p.getAddress().getHostAddress().equals("127.0.0.1")) {
				// Copies just the received length out of the larger receive buffer.
				byte[] data = new byte[p.getLength()];
				System.arraycopy(p.getData(), 0, data, 0, p.getLength());
				packets.add(data);
			}
		}
		return packets;
	}

	/** The next datagram at the socket before the end time, or null. */
	static DatagramPacket next(DatagramSocket socket, long end) throws Exception {
		// A datagram longer than 4096 bytes would be truncated to this buffer.
		byte[] buf = new byte[4096];
		// The deadline is only checked between receives, so a call can return up to one 200 ms
		// timeout after it.
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				return p;
			} catch (SocketTimeoutException e) {
				continue;
			}
		}
		return null;
	}

	/** Sends from the given loopback address to the group. */
	public void send(String from, byte[] packet) throws Exception {
		MulticastSocket out = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(from), 0));
		out.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		out.send(new DatagramPacket(packet, packet.length, group, port));
		out.close();
	}

	/**
	 * A packet in the app's own form: RTP header with the extension flag, the 8-byte extension
	 * (byte 4 is 0 at end of transmission), the 4-byte TE header, the previous 200 bytes of G.729,
	 * the footer and the current 200 bytes.
	 */
	public static byte[] tePacket(int seq, byte[] previous, byte[] current, boolean end) {
		// The layout is 24 header bytes, the previous block at 24..223, one footer byte at 224 and
		// the current block at 225..424, for 425 bytes in all. Only the low byte of seq * 160 goes
		// into byte 7; seq 3 gives 480, stored as 0xE0.
		byte[] p = new byte[425];
		p[0] = (byte) 0x90;
		p[1] = 121;
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		p[7] = (byte) (seq * 160);
		p[11] = 7;
		p[15] = 1;
		// Byte 16 is the flag GroupCallTest counts: 1 while talking and 0 at the end.
		p[16] = (byte) (end ? 0 : 1);
		p[20] = (byte) 0x92;
		p[21] = 0x64;
		p[23] = (byte) 0xC8;
		System.arraycopy(previous, 0, p, 24, 200);
		p[224] = 0x12;
		System.arraycopy(current, 0, p, 225, 200);
		return p;
	}

	/** The tone from the given sample on, as G.729 frames of 80 samples. */
	public static byte[] encodeTone(long start, int samples) {
		// Sample indices are absolute, so callers pass start = i * 1600 to give each packet the
		// next 200 ms stretch.
		short[] pcm = new short[samples];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = AppHost.tone(start + i);
		}
		return encode(pcm);
	}

	/** 200 ms of the tone from the given sample on, as twenty G.729 frames. */
	public static byte[] encodeTone(long start) {
		// 1600 samples at 8 kHz make 200 ms, which encodes to 200 bytes.
		return encodeTone(start, 1600);
	}

	/** Samples as G.729 frames, ten bytes for each 80. */
	public static byte[] encode(short[] samples) {
		// Each 80 samples become one 10-byte frame, hence length / 8 bytes. A trailing part-frame
		// is not encoded: 1650 samples give 206 bytes, of which only 20 frames (200 bytes) are
		// filled and the last 6 stay zero.
		byte[] coded = new byte[samples.length / 8];
		byte[] pcm = new byte[160];
		byte[] frame = new byte[10];
		for (int f = 0; f < coded.length / 10; f++) {
			for (int i = 0; i < 80; i++) {
				short v = samples[f * 80 + i];
				// The samples are turned into little-endian 16-bit PCM, low byte first, in the 160
				// bytes given to G729.encode.
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			G729.encode(pcm, frame, 160);
			System.arraycopy(frame, 0, coded, f * 10, 10);
		}
		return coded;
	}

	/** G.729 frames decoded to 16-bit samples. */
	public static short[] decode(byte[] coded, int offset, int length) {
		// length is in bytes, and each 10-byte frame yields 80 samples, so 200 bytes give 1600.
		short[] samples = new short[length / 10 * 80];
		byte[] frame = new byte[10];
		byte[] pcm = new byte[160];
		for (int f = 0; f < length / 10; f++) {
			System.arraycopy(coded, offset + f * 10, frame, 0, 10);
			G729.decode(frame, pcm, 10);
			for (int i = 0; i < 80; i++) {
				// The low byte is masked to its unsigned value, while the high byte keeps its
				// sign, so the sample comes out signed.
				samples[f * 80 + i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			}
		}
		return samples;
	}

	/** Little-endian 16-bit samples from bytes. */
	public static short[] samples(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
		return s;
	}

	/** The share of the signal's power at 1 kHz (Goertzel at 8 kHz). */
	public static double toneShare(short[] x) {
		// The Goertzel coefficient for 1 kHz at 8 kHz, 2cos(pi/4), which is about 1.414.
		double coeff = 2 * Math.cos(2 * Math.PI * 1000 / 8000.0);
		double s1 = 0, s2 = 0, power = 0;
		for (short v : x) {
			double s0 = v + coeff * s1 - s2;
			s2 = s1;
			s1 = s0;
			power += (double) v * v;
		}
		// tone is the squared magnitude at 1 kHz. A pure 1 kHz sine of N samples with amplitude A
		// gives about N²A²/4 against a total power of NA²/2, so 2 * tone / (N * power) comes to
		// about 1. Silence returns 0 instead of dividing by zero.
		double tone = s1 * s1 + s2 * s2 - coeff * s1 * s2;
		return power == 0 ? 0 : 2 * tone / (x.length * power);
	}

	public void close() {
		socket.close();
	}
}
