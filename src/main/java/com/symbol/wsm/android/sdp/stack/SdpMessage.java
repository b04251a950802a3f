/*
 * Holds an SDP session description as a fixed list of slots indexed by SdpHeaders ordinal, where
 * the media-attribute slot holds an SdpAttributeManager instead of a header. The constructor fills
 * the mandatory headers and derives one rtpmap attribute per codec. createFromMessageString parses
 * text into that same structure. Later reads and updates locate headers by their uppercased name.
 * toString then emits the filled slots in enum order.
 */
package com.symbol.wsm.android.sdp.stack;

import com.symbol.wsm.android.transport.StunSocket;

import java.util.ArrayList;

public class SdpMessage {

	// CLASS VARIABLES

	private ArrayList<Object> headers = new ArrayList<Object>();
	private StunSocket rtpSocket;

	// CONSTRUCTOR

	public SdpMessage(SdpHeaderOrigin headerOrigin, String sessionName, SdpHeaderMediaDescription headerMediaDescription, StunSocket rtpSocket) {
		// one slot per header, indexed by SdpHeaders ordinal
		for (int i = 0; i < 20; i++)
			headers.add(null);
		// Messages built by the parser pass null here, so rtpSocket() returns null for them.
		this.rtpSocket = rtpSocket;
		setHeader(new SdpHeader(SdpHeaders.SESSION_V, "0"));
		setHeader(new SdpHeader(SdpHeaders.SESSION_S, sessionName));
		setHeader(new SdpHeaderTiming(0, 0));
		// The connection address defaults to the origin's unicast address; a parsed "c" line
		// replaces it later through setHeader.
		setHeader(new SdpHeaderConnectionData(headerOrigin.unicastAddress()));
		setHeader(headerOrigin);
		setHeader(headerMediaDescription);
		// The manager is stored directly because it is not an SdpHeader, which setHeader requires.
		// This must run before addMediaAttribute, whose cast would otherwise yield null.
		headers.set(SdpHeaders.MEDIA_A.ordinal(), new SdpAttributeManager());
		for (SdpCodecs codec : headerMediaDescription.codecs())
			addMediaAttribute(new SdpAttributeRtpMap(codec));
	}

	// PUBLIC METHODS

	public static SdpMessage createFromMessageString(String sdpMessageString) {
		SdpMessage result = null;
		boolean isVersionSet = false;
		boolean isTimingSet = false;
		String sessionName = null;
		SdpHeaderOrigin headerOrigin = null;
		SdpHeaderMediaDescription headerMedia = null;
		SdpHeaderConnectionData headerConnection = null;
		// Dropping carriage returns lets both CRLF and LF line endings split the same way.
		String[] lines = sdpMessageString.replaceAll("\\r", "").split("\\n");
		for (String line : lines) {
			String[] tokens = line.split("=", 2);
			// Parsing stops at the first line with no "=", such as an empty line, so any later
			// lines are ignored in this pass.
			if (tokens.length != 2) break;
			if (tokens[0].equals("v") && tokens[1].equals("0"))
				isVersionSet = true;
			else if (tokens[0].equals("o"))
				headerOrigin = SdpHeaderOrigin.createFromValue(tokens[1]);
			else if (tokens[0].equals("s"))
				sessionName = tokens[1];
			else if (tokens[0].equals("t"))
				isTimingSet = true;
			else if (tokens[0].equals("m"))
				headerMedia = SdpHeaderMediaDescription.createFromValue(tokens[1]);
			else if (tokens[0].equals("c"))
				headerConnection = SdpHeaderConnectionData.createFromValue(tokens[1]);
		}
		// v=0, o, s, t and m are required; without all of them the method returns null, while c
		// stays optional.
		if (isVersionSet && (headerOrigin != null) && (sessionName != null) && isTimingSet && (headerMedia != null)) {
			result = new SdpMessage(headerOrigin, sessionName, headerMedia, null);
			// setHeader ignores null, so a missing "c" line keeps the address taken from the
			// origin.
			result.setHeader(headerConnection);
			lines = sdpMessageString.replaceAll("\\r", "").split("\\n");
			for (String line : lines) {
				String[] tokens = line.split("=", 2);
				String key = tokens[0];
				if (key.equals("a")) {
					try {
						SdpAttribute attribute = new SdpAttribute(line);
						// rtpmap lines are skipped because the constructor already generated them
						// from the media line's codecs.
						if (SdpAttributes.convert(attribute.name()) != SdpAttributes.RTPMAP)
							result.addMediaAttribute(attribute);
					}
					catch (Exception e) {
						// Any attribute that fails to parse or add discards the whole message.
						return null;
					}
				}
			}
		}
		return result;
	}
	
	public void addMediaAttribute(SdpAttribute attribute) {
		SdpAttributeManager aManager = (SdpAttributeManager)headers.get(SdpHeaders.MEDIA_A.ordinal());
		aManager.addAttribute(attribute);
	}
	
	public void setMediaAttributeValue(SdpAttributes attributeId, String newValue) {
		SdpAttributeManager aManager = (SdpAttributeManager)headers.get(SdpHeaders.MEDIA_A.ordinal());
		aManager.setAttributeValue(attributeId, newValue);
	}
	
	public void deleteMediaAttribute(SdpAttributes attributeId) {
		SdpAttributeManager aManager = (SdpAttributeManager)headers.get(SdpHeaders.MEDIA_A.ordinal());
		aManager.deleteAttribute(attributeId);
	}

	public long sessionVersion() {
		SdpHeaderOrigin orig = headerOrigin();
		// Returns 0 when no origin header is present.
		return (orig != null) ? orig.sessionVersion() : 0;
	}
	
	public void incrementSessionVersion() {
		SdpHeaderOrigin orig = headerOrigin();
		if (orig != null) {
			// The origin's setter result is stored back into the origin slot; for example, version
			// 5 becomes 6.
			setHeader(orig.setSessionVersion(orig.sessionVersion() + 1));
		}
	}
	
	public ArrayList<SdpCodecs> codecs() {
		SdpHeader h = header(SdpHeaders.MEDIA_M);
		return (h != null) ? ((SdpHeaderMediaDescription)h).codecs() : null;
	}

	public String connectionAddress() {
		SdpHeaderConnectionData header = (SdpHeaderConnectionData)header(SdpHeaders.SESSION_C);
		return (header != null) ? header.connectionAddress() : null;
	}
	
	public SdpAttribute mediaAttribute(SdpAttributes attributeId) {
		SdpAttributeManager aManager = (SdpAttributeManager)headers.get(SdpHeaders.MEDIA_A.ordinal());
		return aManager.attribute(attributeId);
	}
	
	public boolean hasMediaAttribute(SdpAttributes attributeId) {
		SdpAttributeManager aManager = (SdpAttributeManager)headers.get(SdpHeaders.MEDIA_A.ordinal());
		return aManager.hasAttribute(attributeId);
	}
	
	public String mediaPort() {
		SdpHeaderMediaDescription header = (SdpHeaderMediaDescription)header(SdpHeaders.MEDIA_M);
		return (header != null) ? header.mediaPort() : null;
	}
	
	public SdpHeader header(SdpHeaders headerId) {
		// Scans every slot and maps each header's uppercased name to an SdpHeaders constant;
		// valueOf throws if a name has no matching constant. The attribute manager is skipped
		// because it is not an SdpHeader.
		for (Object o : headers)
			if ((o instanceof SdpHeader) && (SdpHeaders.valueOf(((SdpHeader)o).name().toUpperCase()) == headerId))
				return (SdpHeader)o;
		return null;
	}
	
	public SdpHeaderMediaDescription headerMediaDescription() {
		return (SdpHeaderMediaDescription)header(SdpHeaders.MEDIA_M);
	}

	public SdpHeaderOrigin headerOrigin() {
		return (SdpHeaderOrigin)header(SdpHeaders.SESSION_O);
	}

	public void setHeader(SdpHeader header) {
		// The slot is chosen by the same name lookup, so a new header replaces any earlier one of
		// its kind.
		if (header != null)
			headers.set(SdpHeaders.valueOf(header.name().toUpperCase()).ordinal(), header);
	}

	public void setSessionVersion(long newValue) {
		SdpHeaderOrigin orig = headerOrigin();
		if (orig != null) {
			setHeader(orig.setSessionVersion(newValue));
		}
	}
	
	public StunSocket rtpSocket() {
		return rtpSocket;
	}
	
	/**
	 * The socket is cleared after closing, so repeated calls do nothing.
	 */
	public void closeRtp() {
		if (rtpSocket != null) {
			rtpSocket.close();
			rtpSocket = null;
		}
	}
	
	// METHODS OVERRIDE
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Output follows enum ordinal order rather than insertion order, and empty slots are left
		// out.
		for (Object header : headers)
			if ((header instanceof SdpHeader) || (header instanceof SdpAttributeManager))
				result.append(header + "\r\n");
		return result.toString();
	}
	
}
