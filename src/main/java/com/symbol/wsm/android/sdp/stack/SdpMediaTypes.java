/*
 * Lists SDP media type names used on the m= line.
 */
package com.symbol.wsm.android.sdp.stack;

public enum SdpMediaTypes {
		AUDIO, VIDEO, TEXT, APPLICATION, MESSAGE;
}
