/*
 * Holds a header whose value is a SIP URI with an optional display name and header parameters, in
 * the form name <uri>;params. setValue parses text into the display name and a SipUri, and value()
 * rebuilds the text from them on each call, so changes made through setUri or setUserInfo show in
 * the output.
 */
package com.symbol.sip.parser;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.wsm.android.tools.Log;

public class SipUriHeader extends SipHeader {
	private String _displayName;
	private SipUri _sipUri;

	public SipUriHeader(SipHeaders headerId, String displayName, SipUri uri) {
		super(headerId, displayName + "<" + uri + ">");
	}

	public SipUriHeader(SipHeaders headerId, SipUri uri) {
		this(headerId, "", uri);
	}

	public SipUriHeader(SipHeaders headerId, String headerValue) {
		super(headerId, headerValue);
	}

	public String authority() {
		return uri().authority();
	}

	public String displayName() {
		return _displayName;
	}

	public String userInfo() {
		return uri().userInfo();
	}

	public String host() {
		return uri().host();
	}

	public String port() {
		return uri().port();
	}

	public SipUri uri() {
		return _sipUri;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public void setUri(SipUri uri) {
		_sipUri = uri;
	}

	public void setUserInfo(String newValue) {
		_sipUri.setUserInfo(newValue);
	}

	@Override
	public String value() {
		super.setCoreValue(displayName() + "<" + uri() + ">");
		return super.value();
	}

	@Override
	public void setValue(String headerValue) {
		try {
			setDisplayName("");
			// Parameters inside the angle brackets stay in the URI, while text after '>' (or, for
			// a bare URI, after the first ';') becomes header parameters; e.g. "Alice
			// <sip:a@h>;tag=1" gives display name Alice and parameters tag=1.
			String[] tokens = headerValue.split("<", 2);

			// URI enclosed in angle brackets, optionally preceded by a display name
			if (tokens.length == 2) {
				if (tokens[0].trim().length() > 0) {
					setDisplayName(tokens[0].trim());
				}
				tokens = tokens[1].split(">", 2);
				if (tokens.length != 2) {
					Log.sip.err("No closing angle bracket found in value for header " + name());
				}

				setUri(new SipUri(tokens[0]));

				tokens = tokens[1].split(";", 2);
			}
			// Bare URI without angle brackets
			else {
				tokens = tokens[0].split(";", 2);
				setUri(new SipUri(tokens[0]));
			}
			if (tokens.length == 2) {
				super.setParameter(tokens[1]);
			}
		}
		catch (Exception e) {
			Log.sip.err("SipUriHeader setValue() failed - " + headerValue);
		}
	}
}
