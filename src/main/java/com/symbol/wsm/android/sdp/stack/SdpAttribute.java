/*
 * Models one SDP attribute as a name/value pair printed as name or name:value. It is built either
 * from an SdpAttributes constant, which names it with the a= prefix, or by parsing attribute text.
 */
package com.symbol.wsm.android.sdp.stack;

public class SdpAttribute extends SdpHeader {
	private SdpAttributes attributeId;

	public SdpAttribute(SdpAttributes attributeId, String attributeValue) {
		super(SdpAttributes.toString(attributeId), attributeValue);
		this.attributeId = attributeId;
	}
	
	public SdpAttribute(SdpAttributes attributeId) {
		this(attributeId, "");
	}

	/**
	 * Splits at the first colon only, so "fmtp:18 annexb=no" gives name fmtp and value "18
	 * annexb=no"; text without a colon sets no value here.
	 */
	public SdpAttribute(String attributeString) throws Exception {
		super(attributeString);
		String[] tokens = attributeString.split(":", 2);
		setName(tokens[0]);
		if (tokens.length == 2) {
			setValue(tokens[1]);
		}
	}

	public SdpAttributes attributeId() { return attributeId; }

	@Override
	public String separator() { return ":"; }

	@Override
	public String toString() {
		return ((value()==null) || (value().length() <= 0)) ? name() : name() + ":" + value();
	}
}
