/*
 * Represents an SDP c= line that stores only the connection address and always prints it after the
 * IN IP4 prefix.
 */
package com.symbol.wsm.android.sdp.stack;

public class SdpHeaderConnectionData extends SdpHeader {
	private String connectionAddress;

	public static SdpHeaderConnectionData createFromValue(String headerValue) {
		SdpHeaderConnectionData result = new SdpHeaderConnectionData(null);
		result.setValue(headerValue);
		return result;
	}
	
	public SdpHeaderConnectionData(String connectionAddress) {
		super(SdpHeaders.SESSION_C, "IN IP4 " + connectionAddress);
	}
	public String connectionAddress() { return connectionAddress; }
	
	@Override
	public String value() { return "IN IP4 " + connectionAddress; }

	@Override
	public void setValue(String newValue) {
		// Keeps the third whitespace token, the address after IN and IP4; text with fewer than
		// three tokens throws ArrayIndexOutOfBoundsException.
		connectionAddress = newValue.split("\\s")[2];
	}
}
