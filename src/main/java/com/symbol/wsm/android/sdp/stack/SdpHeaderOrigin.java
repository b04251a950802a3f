/*
 * Represents an SDP o= line with session id, session version and unicast address. New local
 * sessions get a random id and version 1, received lines go through createFromValue and setValue,
 * and value() prints the fields back out.
 */
package com.symbol.wsm.android.sdp.stack;

import java.security.SecureRandom;

public class SdpHeaderOrigin extends SdpHeader {
	private long sessionId, sessionVersion;
	private String unicastAddress;
	
	public static SdpHeaderOrigin createFromValue(String headerValue) {
		SdpHeaderOrigin result = new SdpHeaderOrigin(null);
		result.setValue(headerValue);
		return result;
	}
	
	public SdpHeaderOrigin(String unicastAddress) {
		// The id is drawn uniformly from 0 to 2^30 - 1.
		this(new SecureRandom().nextInt(1 << 30), 1, unicastAddress);
	}
	
	public SdpHeaderOrigin(long sessionId, long sessionVersion, String unicastAddress) {
		super(SdpHeaders.SESSION_O, "- " + sessionId + " " + sessionVersion + " IN IP4 " + unicastAddress);
	}
	
	public long sessionId() { return sessionId; }
	public long sessionVersion() { return sessionVersion; }
	public String unicastAddress() { return unicastAddress; }

	/**
	 * Returns this so a version change can be chained into other calls.
	 */
	public SdpHeaderOrigin setSessionVersion(long newValue) {
		sessionVersion = newValue;
		return this;
	}
	
	@Override
	public String value() { return "- " + sessionId + " " + sessionVersion + " IN IP4 " + unicastAddress; }

	@Override
	public void setValue(String newValue) {
		// o=- 761543806 1 IN IP4 192.168.0.4
		String[] tokens = newValue.split("\\s");
		sessionId = Long.parseLong(tokens[1]);
		sessionVersion = Long.parseLong(tokens[2]);
		unicastAddress = tokens[5];
	}
}
