/*
 * Builds an SDP t= line from a start and stop time.
 */
package com.symbol.wsm.android.sdp.stack;

public class SdpHeaderTiming extends SdpHeader {
	public SdpHeaderTiming(int startTime, int stopTime) {
		super(SdpHeaders.TIME_T, startTime + " " + stopTime);
	}
}
