/*
 * Base for SDP lines, a name/value pair printed as type letter, equals sign and value.
 */
package com.symbol.wsm.android.sdp.stack;

import com.symbol.sip.generic.NameValuePair;

public class SdpHeader extends NameValuePair {

	public SdpHeader(SdpHeaders headerId, String headerValue) { super(headerId.toString(), headerValue); }

	public SdpHeader(String headerString) throws Exception { super(headerString); } 

	public SdpHeader(String headerName, String headerValue) { super(headerName, headerValue); } 

	@Override
	public String toString() { return name().substring(name().length() - 1) + "=" + value(); } 
	
	@Override
	public String name() { return super.name().toLowerCase(); }
}
