/*
 * Acts as a scripted SIP phone, exchanging plain SIP text over UDP with the app on the loopback
 * interface. It holds one socket for signalling, bound on the same port number it sends to, and
 * one on a free port for RTP. Tests call invite or request, wait with expect for the app's reply,
 * and pass that reply back to request for ACK, BYE or a re-INVITE in the same dialog. respond
 * answers requests that the app sends.
 */
package com.symbol.pttexpress;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A SIP phone at 127.0.0.2 on the app's SIP port, with an RTP socket of its own: it answers and
 * sends plain SIP/UDP text.
 */
public class SipPeer {
	public static final String IP = "127.0.0.2";
	final int port;
	final DatagramSocket socket;
	final DatagramSocket rtp;
	/**
	 * Holds every message expect reads, matching or not, in arrival order; the list is printed
	 * when a wait fails.
	 */
	final List<String> seen = new ArrayList<String>();
	/**
	 * Advanced before each in-dialog request, and used for both the branch and the CSeq number.
	 */
	int cseq = 1;

	public SipPeer(int port) throws Exception {
		this.port = port;
		socket = new DatagramSocket(null);
		// The socket is created unbound so that address reuse can be set before binding, which
		// lets a later test bind the same port again.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(IP), port));
		socket.setSoTimeout(200);
		rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(IP), 0));
		rtp.setSoTimeout(200);
	}

	/** The first message whose first line starts with the given text, within the time given. */
	public String expect(String start, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Reads until a message matches or no packet comes before the deadline. Messages that
		// don't match are dropped, so a later expect cannot find them.
		for (DatagramPacket p; (p = GroupPeer.next(socket, end)) != null;) {
			String message = new String(p.getData(), 0, p.getLength(), "UTF-8");
			seen.add(message);
			if (message.startsWith(start)) {
				return message;
			}
		}
		throw new AssertionError("no " + start + " within " + ms + " ms; seen " + seen);
	}

	public void send(String message) throws Exception {
		byte[] data = message.getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
	}

	public static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			// Names match regardless of case, the first such line wins and its value is trimmed,
			// so "CSeq: 1 INVITE" gives "1 INVITE"; with no such line the result is null.
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	public static String body(String message) {
		String[] parts = message.split("\r\n\r\n", 2);
		return parts.length == 2 ? parts[1] : "";
	}

	/** The peer's session description: G.729 on its RTP socket, in the given direction. */
	public String sdp(String direction) {
		return "v=0\r\no=peer 1 1 IN IP4 " + IP + "\r\ns=peer\r\nc=IN IP4 " + IP + "\r\nt=0 0\r\n"
				+ "m=audio " + rtp.getLocalPort() + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\na=" + direction + "\r\n";
	}

	/** A response to the request, with the peer's tag and contact, and the body when given. */
	public void respond(String request, int code, String reason, String sdp) throws Exception {
		String to = header(request, "To");
		// A To with no tag gets the peer's own tag, while one that already has a tag keeps it.
		if (!to.contains("tag=")) {
			to += ";tag=peer";
		}
		send("SIP/2.0 " + code + " " + reason + "\r\n"
				+ "Via: " + header(request, "Via") + "\r\n"
				+ "From: " + header(request, "From") + "\r\n"
				+ "To: " + to + "\r\n"
				+ "Call-ID: " + header(request, "Call-ID") + "\r\n"
				+ "CSeq: " + header(request, "CSeq") + "\r\n"
				+ "Contact: <sip:peer@" + IP + ":" + port + ">\r\n"
				+ content(sdp));
	}

	/** A request in the dialog that the given message (from the app) belongs to. */
	public void request(String method, String dialogMessage, boolean fromCaller, String sdp) throws Exception {
		String from = header(dialogMessage, "From");
		String to = header(dialogMessage, "To");
		// With fromCaller set, the peer is the caller in the given message's dialog, so From and
		// To are kept; otherwise the two are swapped.
		String local = fromCaller ? from : to;
		String remote = fromCaller ? to : from;
		send(method + " sip:app@127.0.0.1:" + port + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + IP + ":" + port + ";branch=z9hG4bK" + method + (++cseq) + "\r\n"
				+ "From: " + local + "\r\n"
				+ "To: " + remote + "\r\n"
				+ "Call-ID: " + header(dialogMessage, "Call-ID") + "\r\n"
				+ "CSeq: " + (method.equals("ACK") ? header(dialogMessage, "CSeq").split(" ")[0] : "" + (100 + cseq)) + " " + method + "\r\n"
				+ "Contact: <sip:peer@" + IP + ":" + port + ">\r\n"
				+ "Max-Forwards: 70\r\n"
				+ content(sdp));
	}

	/** A new call to the app, with any further header lines given. */
	public String invite(String sdp, String... headers) throws Exception {
		String invite = "INVITE sip:app@127.0.0.1:" + port + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + IP + ":" + port + ";branch=z9hG4bKinvite1\r\n"
				+ "From: <sip:peer@" + IP + ":" + port + ">;tag=peer\r\n"
				+ "To: <sip:app@127.0.0.1:" + port + ">\r\n"
				+ "Call-ID: call1@" + IP + "\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "Contact: <sip:peer@" + IP + ":" + port + ">\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "Subject: private-half-duplex-call\r\n"
				+ (headers.length > 0 ? String.join("\r\n", headers) + "\r\n" : "")
				+ content(sdp);
		send(invite);
		return invite;
	}

	private static String content(String sdp) {
		return sdp == null ? "Content-Length: 0\r\n\r\n"
				: "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
	}

	/** The RTP packets that arrive at the peer's media socket within the time given. */
	public List<byte[]> media(long ms) throws Exception {
		return GroupPeer.receive(rtp, ms);
	}

	/** 50 ms of the tone as G.729 in RTP, from the peer's media socket to the address given. */
	public void sendTone(String sdp, int packets) throws Exception {
		String ip = null;
		int mediaPort = 0;
		for (String line : sdp.split("\r\n")) {
			if (line.startsWith("c=IN IP4 ")) {
				ip = line.substring(9).trim();
			} else if (line.startsWith("m=audio ")) {
				mediaPort = Integer.parseInt(line.split(" ")[1]);
			}
		}
		for (int seq = 1; seq <= packets; seq++) {
			// Writes a version 2 header with payload type 18 as in the rtpmap and the sequence
			// number in bytes 2 and 3. The timestamp's last byte comes from seq * 400, since 50 ms
			// at 8000 Hz is 400 samples, and a fixed SSRC byte follows, then 50 bytes of tone.
			byte[] packet = new byte[12 + 50];
			packet[0] = (byte) 0x80;
			packet[1] = 18;
			packet[2] = (byte) (seq >> 8);
			packet[3] = (byte) seq;
			packet[7] = (byte) (seq * 400);
			packet[11] = 9;
			System.arraycopy(GroupPeer.encodeTone(seq * 400L, 400), 0, packet, 12, 50);
			rtp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), mediaPort));
			Thread.sleep(50);
		}
	}

	public void close() {
		socket.close();
		rtp.close();
	}
}
