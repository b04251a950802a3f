/*
 * Represents an SDP m= line: media type, port, transport protocol and a list of codecs given by
 * RTP payload numbers. Outgoing lines are built from a port and a codec collection, while received
 * text goes through createFromValue, whose setValue parse fills the fields that value() prints
 * back.
 */
package com.symbol.wsm.android.sdp.stack;

import java.util.ArrayList;
import java.util.Collection;

public class SdpHeaderMediaDescription extends SdpHeader {
	private String mediaType, mediaProtocol, mediaPort;
	private ArrayList<SdpCodecs> codecs;

	public static SdpHeaderMediaDescription createFromValue(String headerValue) {
		SdpHeaderMediaDescription result = new SdpHeaderMediaDescription(null, null);
		result.setValue(headerValue);
		return result;
	}
	
	public SdpHeaderMediaDescription(String port, Collection<SdpCodecs> codecs) { 
		super(SdpHeaders.MEDIA_M, convert(port, codecs)); 
	}
	
	public void addCodec(SdpCodecs codecId) { codecs.add(codecId); }

	public ArrayList<SdpCodecs> codecs() { return codecs; }
	
	public String mediaPort() { return mediaPort; }

	@Override
	public String value() {
		StringBuffer result = new StringBuffer();
		// audio 3457 RTP/AVP 18
		result.append(mediaType + " " + mediaPort + " " + mediaProtocol);
		for (SdpCodecs codec : codecs) {
			result.append(" " + codec.payloadType());
		}
		return result.toString();
	}
	
	@Override
	public void setValue(String newValue) {
		// Starts a fresh list on every call, so a reparse replaces the codecs rather than adding
		// to them; a null value leaves the other fields as they were.
		codecs = new ArrayList<SdpCodecs>();
		if (newValue != null) {
			// audio 3457 RTP/AVP 18
			String[] tokens = newValue.split("\\s", 4);
			mediaType = tokens[0];
			mediaPort = tokens[1];
			mediaProtocol = tokens[2];
			for (String codec : tokens[3].split("\\s")) {
				SdpCodecs c = SdpCodecs.valueOf(Integer.parseInt(codec));
				if (c != null) codecs.add(c);
			}
		}
	}

	private static String convert(String port, Collection<SdpCodecs> codecs) {
		// Returns null when the port or codecs are missing or empty, handing the superclass a null
		// value; the media type is always audio.
		if ((port == null) || (codecs == null) || (codecs.size() == 0)) return null;
		StringBuffer result = new StringBuffer();
		result.append("audio " + port + " RTP/AVP");
		for (SdpCodecs codec : codecs) {
			result.append(" " + codec.payloadType());
		}
		return result.toString();
	}
}
