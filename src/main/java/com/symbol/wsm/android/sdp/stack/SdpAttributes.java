/*
 * Lists SDP attribute names and maps between a constant and its a=-prefixed field name.
 */
package com.symbol.wsm.android.sdp.stack;

public enum SdpAttributes {
		CAT, CHARSET, FMTP, FRAMERATE, INACTIVE, KEYWDS, LANG, MAXPTIME, ORIENT, PTIME, QUALITY, RECVONLY, RTPMAP, SDPLANG, SENDONLY, SENDRECV, SILENCESUPP, TOOL, TYPE;

		// a=<att-field>:<att-value>
		public static String toString(SdpAttributes attributeId) {
			return "a=" + attributeId.toString();
		}

		// a=<att-field>:<att-value>
		public static SdpAttributes convert(String attributeName) {
			// Accepts names with or without the a= prefix in any case, so "a=ptime" and "PTIME"
			// both give PTIME; unknown names make valueOf throw IllegalArgumentException.
			String[] tokens = attributeName.split("a=", 2);
			return (tokens.length == 2) ? SdpAttributes.valueOf(tokens[1].toUpperCase()) : SdpAttributes.valueOf(attributeName.toUpperCase());
		}
}
