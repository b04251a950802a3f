/*
 * Holds an a=rtpmap attribute whose value is kept as a parsed codec and clock rate and rebuilt
 * when read.
 */
package com.symbol.wsm.android.sdp.stack;

public class SdpAttributeRtpMap extends SdpAttribute {
	private SdpCodecs codec;
	private int clockRate;
	
	public SdpAttributeRtpMap(SdpCodecs codecId) {
		super(SdpAttributes.RTPMAP, codecId.payloadType() + " " + codecId + "/8000");
	}
	
	@Override
	public void setValue(String newValue) {
		// Parses text such as "18 G729/8000": the second whitespace token "G729/8000" splits into
		// codec G729 and clock rate 8000, and the payload number is not read.
		String[] tokens = newValue.split("\\s");
		tokens = tokens[1].split("/");
		codec = SdpCodecs.convert(tokens[0]);
		clockRate = Integer.parseInt(tokens[1]);
	}

	@Override
	public String value() {
		return codec.payloadType() + " " + SdpCodecs.toString(codec) + "/" + clockRate;
	}
}
