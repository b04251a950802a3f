/*
 * Builds SDP offers and answers for audio calls from a local codec list and a pool of STUN
 * sockets. Offers take the origin address, and for new sessions the port, from the next socket in
 * round-robin order, and carry a ptime and an fmtp attribute. Answers pick the first offered codec
 * that is also supported locally, build an offer holding just that codec and copy the offer's
 * ptime. Sockets and codecs must be added before offers are built.
 */
package com.symbol.wsm.android.sdp.stack;

import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.StunSocket;

import java.net.DatagramSocket;
import java.util.ArrayList;

public class SdpManager {
		/**
		 * Position of the socket nextConnection hands out next; it wraps to 0 once it passes the
		 * end.
		 */
		private int ipPortIndex = 0;
		private ArrayList<StunSocket> udpServers;
		private ArrayList<SdpCodecs> codecs;
		private String sessionName;
		
		public SdpManager() {
			sessionName = "SIP UA Call";
			udpServers = new ArrayList<StunSocket>();
			codecs = new ArrayList<SdpCodecs>();
		}
		
		public ArrayList<SdpCodecs> codecs() { return codecs; }
		
		public void addCodec(SdpCodecs newCodec) { codecs.add(newCodec); }
		
		public void addCodecs(SdpCodecs[] codecs) {
			for (SdpCodecs codec : codecs) {
				addCodec(codec);
			}
		}
		
		public void addConnection(StunSocket newConnection) {
			udpServers.add(newConnection);
		}
		
		public StunSocket nextConnection() {
			// Round robin: with two sockets, successive calls return index 0, 1, 0, 1; with no
			// sockets get(0) throws IndexOutOfBoundsException.
			if (ipPortIndex >= udpServers.size()) ipPortIndex = 0;
			return udpServers.get(ipPortIndex++);
		}

		/**
		 * Returns null when the offer has no codec list or shares no codec with this manager; the
		 * offer's codec order decides which match wins.
		 */
		public SdpMessage newAnswer(SdpMessage sdpOffer) {
			// Check if Codec in offer is supported
			ArrayList<SdpCodecs> ac = sdpOffer.codecs();
			if (ac == null) return null;
			for (SdpCodecs codec : ac) {
				if (codecs.contains(codec)) {
					Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");
					ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
					sdpCodecs.add(codec);
					SdpMessage result = newOffer(sdpCodecs);
					// Copy ptime attribute from offer
					SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
					if (ptimeAttribute != null) {
						// newOffer already added a ptime of 100, so the answer's packet time is
						// set to the offer's value instead.
						result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
					}
					return result;
				}
			}
			return null;
		}
		
		/**
		 * Same codec choice as above, but the answer uses the given media address and port and is
		 * built by the four-argument form.
		 */
		public SdpMessage newAnswer(SdpMessage sdpOffer, String mediaIp, String mediaPort) {
			// Check if Codec in offer is supported
			ArrayList<SdpCodecs> ac = sdpOffer.codecs();
			if (ac == null) return null;
			for (SdpCodecs codec : ac) {
				if (codecs.contains(codec)) {
					return newAnswer(sdpOffer, mediaIp, mediaPort, codec);
				}
			}
			return null;
		}
		
		public SdpMessage newAnswer(SdpMessage sdpOffer, String mediaIp, String mediaPort, SdpCodecs codec) {
			Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");
			ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
			sdpCodecs.add(codec);
			SdpMessage result = newOffer(sdpCodecs, mediaIp, mediaPort);
			// Copy ptime attribute from offer
			SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
			if (ptimeAttribute != null) {
				result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
			}
			return result;
		}
		
		/**
		 * Answers within an existing session: the given id and version go into the origin and the
		 * given port into the media line.
		 */
		public SdpMessage newAnswer(SdpMessage sdpOffer, long sessionId, long sessionVersion, String mediaPort) {
			// Check if Codec in offer is supported
			ArrayList<SdpCodecs> ac = sdpOffer.codecs();
			if (ac == null) return null;
			for (SdpCodecs codec : ac) {
				if (codecs.contains(codec)) {
					Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");
					ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
					sdpCodecs.add(codec);
					SdpMessage result = newOffer(sdpCodecs, sessionId, sessionVersion, mediaPort);

					// Mirrors the offer's direction: a send-only offer gets a receive-only answer
					// and the reverse, and inactive stays inactive; with none of these, no
					// direction attribute is added.
					if (sdpOffer.hasMediaAttribute(SdpAttributes.SENDONLY)) {
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.RECVONLY));
					} else if (sdpOffer.hasMediaAttribute(SdpAttributes.RECVONLY)) {
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.SENDONLY));
					} else if (sdpOffer.hasMediaAttribute(SdpAttributes.INACTIVE)) {
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.INACTIVE));
					}
					// Copy ptime attribute from offer
					SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
					if (ptimeAttribute != null) {
						result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
					}
					return result;
				}
			}
			return null;
		}
				
		public SdpMessage newOffer() { return newOffer(codecs); }
		
		public SdpMessage newOffer(ArrayList<SdpCodecs> sdpCodecs) {
			return newOffer(sdpCodecs, 0, 0, null);
		}

		/**
		 * A sessionId of 0 means a new session with a random id, version 1 and the socket's
		 * external port; any other id keeps the caller's id, version and mediaPort. The next
		 * socket is taken in both cases, so the round robin advances even when its port is not
		 * used.
		 */
		public SdpMessage newOffer(ArrayList<SdpCodecs> sdpCodecs, long sessionId, long sessionVersion, String mediaPort) {
			StunSocket connection = nextConnection();
			SdpMessage result;
			if (sessionId == 0) {
				result = new SdpMessage(new SdpHeaderOrigin(connection.getExtIp()), sessionName, new SdpHeaderMediaDescription("" + connection.getExtPort(), sdpCodecs), null);
			} else { 
				result = new SdpMessage(new SdpHeaderOrigin(sessionId, sessionVersion, connection.getExtIp()), sessionName, new SdpHeaderMediaDescription("" + mediaPort, sdpCodecs), null);
			}
			// The 18 in the fmtp value is G729's payload type in SdpCodecs.
			result.addMediaAttribute(new SdpAttribute(SdpAttributes.PTIME, "100"));
			result.addMediaAttribute(new SdpAttribute(SdpAttributes.FMTP, "18 annexb=no"));
			return result;
		}

		/**
		 * Builds the offer from a given address and port without touching the socket pool, and
		 * uses a ptime of 20 rather than 100.
		 */
		public SdpMessage newOffer(ArrayList<SdpCodecs> sdpCodecs, String mediaIp, String mediaPort) {
			SdpMessage result = new SdpMessage(new SdpHeaderOrigin(mediaIp), sessionName, new SdpHeaderMediaDescription(mediaPort, sdpCodecs), null);
			result.addMediaAttribute(new SdpAttribute(SdpAttributes.PTIME, "20"));
			result.addMediaAttribute(new SdpAttribute(SdpAttributes.FMTP, "18 annexb=no"));
			return result;
		}

		public DatagramSocket connection(String ip, String port) {
			for (StunSocket connection : udpServers) {
				// Compares the port as text, so port must be the plain decimal form of the
				// socket's external port, such as "5000".
				if ((connection.getExtIp().equals(ip)) && (("" + connection.getExtPort()).equals(port))) {
					return connection.getUdpSocket();
				}
			}
			return null;
		}

		public ArrayList<StunSocket> connections() { return udpServers; }
		
		public void setSessionName(String newValue) { sessionName = newValue; }
}
