/*
 * Lists audio codecs with their RTP payload types and converts between constants, text names where
 * underscores become hyphens, and payload numbers.
 */
package com.symbol.wsm.android.sdp.stack;

public enum SdpCodecs {
		G729(18);

		public static String toString(SdpCodecs codecId) {
			return codecId.toString().replace('_', '-');
		}
		
		public static SdpCodecs convert(String codecName) {
			return SdpCodecs.valueOf(codecName.replace('-', '_'));
		}
		
		private final int payloadType;

		SdpCodecs(int payloadType) {
			this.payloadType = payloadType;
	    }

		public int payloadType() { return payloadType; }

		/**
		 * Searches by payload number, so 18 gives G729; returns null when no codec uses the
		 * number, which lets callers skip unknown payload types.
		 */
		public static SdpCodecs valueOf(int payloadType) {
			for (SdpCodecs codec : SdpCodecs.values()) {
				if (codec.payloadType == payloadType) return codec;
			}
			return null;
		}
		
		@Override
		public String toString() {
			return super.toString().replace('_', '-');
		}
}
