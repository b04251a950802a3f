/*
 * Represents a sip or sips URI on top of the generic Uri: the authority is split into user info,
 * host and port, and the query part is held as a map of URI headers keyed without case.
 * setCoreValue and setQueryPart fill these fields, and coreValue and queryPart rebuild the text
 * from them. transport() and port() derive defaults from the scheme, the parameters and the port.
 * equals compares scheme, user info, host and port, selected parameters and every header.
 */
package com.symbol.sip.parser;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.enumerators.SipUriSchemes;
import com.symbol.sip.generic.Helper;
import com.symbol.sip.generic.NameValuePair;
import com.symbol.sip.generic.Uri;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;
import com.symbol.wsm.android.transport.NetProtocols;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SipUri extends Uri {

	private String _userInfo;
	private String _host;
	private String _port;
	/**
	 * URI headers keyed by lower-cased name, so names match without case and a later header
	 * replaces an earlier one of the same name.
	 */
	private HashMap<String, NameValuePair> _headers;

	/**
	 * User info, host and port are joined by convert, with any '#' in the user info written as
	 * %23.
	 */
	public SipUri(SipUriSchemes uriScheme, String userInfo, String host, String port) {
		super(uriScheme, convert(userInfo, host, port));
		if (_headers == null) {
			_headers = new HashMap<String, NameValuePair>();
		}
	}

	public SipUri(SipUriSchemes uriScheme, String userInfo, String hostPort) {
		super(uriScheme, convert(userInfo, hostPort));
		if (_headers == null) {
			_headers = new HashMap<String, NameValuePair>();
		}
	}

	public SipUri(SipUriSchemes uriScheme, String hostPort) {
		this(uriScheme, null, hostPort);
	}

	public SipUri(String userInfo, String host, String port) {
		this(SipUriSchemes.SIP, userInfo, host, port);
	}

	public SipUri(String userInfo, String hostPort) {
		this(SipUriSchemes.SIP, userInfo, hostPort);
	}

	/**
	 * _headers has no initializer, so a map set through setQueryPart during the base constructor
	 * survives. This line, like the one in the other constructors, only creates one when none was
	 * set.
	 */
	public SipUri(String uriString) throws SyntaxParseException {
		super(uriString);
		if (_headers == null) {
			_headers = new HashMap<String, NameValuePair>();
		}
	}

	public boolean hasPort() {
		return _port != null;
	}

	/**
	 * The key is the lower-cased name, so adding "Subject" after "subject" replaces the first
	 * entry.
	 */
	public void addHeader(NameValuePair newHeader) {
		_headers.put(newHeader.name().toLowerCase(), newHeader);
	}

	public Collection<NameValuePair> allHeaders() {
		return _headers != null ? _headers.values() : new HashSet<NameValuePair>();
	}

	public void deleteParameter(SipParameters paramaterId) {
		if (paramaterId != null) {
			deleteParameterInHeaderField(SipParameters.toString(paramaterId));
		}
	}

	public String authority() {
		return coreValue();
	}

	public String uriString() {
		return schemeName() + ":" + authority();
	}

	/**
	 * Address-of-record form: scheme, user info and host, without port, parameters or headers.
	 */
	public String aorString() {
		return schemeName() + ":" + userInfo() + "@" + host();
	}

	@Override
	public String coreValue() {
		// Example: user info alice, host h and port 5070 give "alice@h:5070"; with no user info
		// the result is just "h:5070".
		return (userInfo() != null) ? (userInfo() + "@" + hostPort()) : hostPort();
	}

	public boolean hasParameter(SipParameters parameter) {
		return (parameter != null ? hasParameterInHeaderField(SipParameters.toString(parameter)) : false);
	}

	public boolean hasHeader(SipHeaders headerId) {
		return _headers.containsKey(("" + headerId).toLowerCase());
	}

	public boolean hasHeader(String headerName) {
		return _headers.containsKey(headerName.toLowerCase());
	}

	public String host() {
		return _host;
	}

	public String hostPort() {
		return (_port != null) ? (host() + ":" + _port) : host();
	}

	public String port() {
		// An explicit port is returned as stored; otherwise the default follows transport(): 5061
		// when it resolves to TLS and 5060 for anything else.
		return (_port != null) ? _port : (transport() == NetProtocols.TLS ? "5061" : "5060");
	}

	public NetProtocols transport() {
		// Precedence is a valued transport parameter first, then port 5061, then the scheme with
		// the host or maddr target; a transport parameter present without a value falls through to
		// the later rules.
		String transportValue = parameterValue(SipParameters.TRANSPORT);
		NetProtocols protocols;
		if ((transportValue != null) && hasParameter(SipParameters.TRANSPORT)) {
			try {
				protocols = NetProtocols.valueOf(transportValue.toUpperCase());
			} catch (IllegalArgumentException e) {
				// As in Connection.protocol(), a transport not in NetProtocols is taken as UDP.
				protocols = NetProtocols.UDP;
			}
		}
		else if ((_port != null) && _port.equals("5061")) {
			protocols = NetProtocols.TLS;
		}
		else {
			String target = hostPort();
			if (hasParameter(SipParameters.MADDR)) {
				target = parameterValue(SipParameters.MADDR);
			}

			// A target that fails validateIpAddress and has no port gives TLS for non-SIP schemes.
			// The sip scheme always falls back to UDP, and the sips scheme to TLS.
			if (target == null || (!Helper.validateIpAddress(target) && _port == null)) {
				protocols = (scheme() == SipUriSchemes.SIP) ? NetProtocols.UDP : NetProtocols.TLS;
			}
			else {
				// Here the target is an IP address or a port is set: sip gives UDP, sips gives
				// TLS, and any other scheme gives TCP.
				protocols = (scheme() == SipUriSchemes.SIP) ? NetProtocols.UDP
						: (scheme() == SipUriSchemes.SIPS ? NetProtocols.TLS : NetProtocols.TCP);
			}
		}
		return protocols;
	}

	public NameValuePair header(String headerName) {
		return _headers.get(headerName.toLowerCase());
	}

	public NameValuePair header(SipHeaders headerId) {
		return _headers.get(("" + headerId).toLowerCase());
	}

	public String headerValue(SipHeaders headerId) {
		return headerValue("" + headerId);
	}

	public String headerValue(String headerName) {
		NameValuePair result = header(headerName);
		return (result != null) ? result.value() : null;
	}

	@Override
	public String queryPart() {
		String s;
		// Entries are joined with '&' in HashMap order, which need not match the order they were
		// added, and the leading '&' is cut off; an empty or missing map gives null rather than an
		// empty string.
		if ((_headers == null) || (_headers.size() <= 0)) {
			s = null;
		}
		else {
			StringBuffer paramString = new StringBuffer();
			for (NameValuePair param : _headers.values()) {
				paramString.append("&" + param);
			}
			s = paramString.toString().substring(1);
		}
		return s;
	}

	public NameValuePair parameter(SipParameters parameter) {
		return parameter != null ? super.parameterInHeaderField(SipParameters.toString(parameter)) : null;
	}

	public String parameterValue(SipParameters parameter) {
		return (parameter != null ? parameterValueInHeaderField(SipParameters.toString(parameter)) : null);
	}

	public void setParameter(SipParameters parameter, String parameterValue) {
		setParameter(SipParameters.toString(parameter), parameterValue);
	}

	public void setParameter(SipParameters parameter) {
		setParameter(parameter, null);
	}

	public SipUriSchemes scheme() {
		return SipUriSchemes.toEnumerator(schemeName());
	}

	public String userName() {
		// Both this and userPassword require user info to be set; splitting on the first ':' turns
		// "alice:secret" into name alice and password secret, and without a ':' the password is
		// null.
		return _userInfo.split(":", 2)[0];
	}

	public String userPassword() {
		String[] tokens = _userInfo.split(":", 2);
		return (tokens.length == 2) ? tokens[1] : null;
	}

	public String userInfo() {
		return _userInfo;
	}

	public void setAuthority(String newValue) {
		setCoreValue(newValue);
	}

	public void setScheme(SipUriSchemes newValue) {
		setSchemeName(SipUriSchemes.toString(newValue));
	}

	public void setUserInfo(String newValue) {
		_userInfo = newValue;
	}

	public void setHost(String newValue) {
		_host = newValue;
	}

	public void setPort(String newValue) {
		_port = newValue;
	}

	/**
	 * Stores the whole value as the host and clears the port; unlike setCoreValue, it does not
	 * split a ":port" off.
	 */
	public void setHostPort(String newValue) {
		_host = newValue;
		_port = null;
	}

	@Override
	public int hashCode() {
		// Uses only host and userInfo, and requires a non-null host. The host is taken without
		// case, as equals compares it.
		int hash = _host.toLowerCase().hashCode() + 31;
		return hash * 31 + (_userInfo == null ? 0 : _userInfo.hashCode());
	}

	/**
	 * The checks run in order: parameters, URI headers in both directions, user info with case,
	 * and finally scheme and host:port without case.
	 */
	@Override
	public boolean equals(Object uriToCompare) {
		boolean matched = true;
		boolean result = false;
		SipUri uri = (uriToCompare instanceof SipUri) ? (SipUri) uriToCompare : null;
		if (uri != null) {
			if (this != uri) {
				// For each parameter of this URI: a valued one that the other URI also has must
				// match without case. One with no value, or absent from the other, makes the URIs
				// unequal only if it is USER, TTL, METHOD, MADDR or TRANSPORT. Any other parameter
				// is ignored.
				for (Iterator<NameValuePairInterface> iterator = allParameters().iterator(); iterator.hasNext(); ) {
					NameValuePairInterface parameter = iterator.next();
					String parameterName = parameter.name();
					if ((parameter.value() != null) && uri.hasParameterInHeaderField(parameterName)) {
						if (!parameter.value().equalsIgnoreCase(uri.parameterValueInHeaderField(parameterName))) {
							return result;
						}
					}
					else {
						SipParameters parameterId = SipParameters.toEnumerator(parameterName);
						if (parameterId != null) {
							switch (parameterId) {
								case USER:
								case TTL:
								case METHOD:
								case MADDR:
								case TRANSPORT:
									return result;
							}
						}
					}
				}

				// Each of those five parameters carried by the other URI must also be present
				// here, even if this URI lacks it entirely.
				for (Iterator<NameValuePairInterface> iterator = uri.allParameters().iterator(); iterator.hasNext(); ) {
					NameValuePairInterface parameter = iterator.next();
					String parameterName = parameter.name();
					SipParameters parameterId = SipParameters.toEnumerator(parameterName);
					if (parameterId != null) {
						switch (parameterId) {
							case USER:
							case TTL:
							case METHOD:
							case MADDR:
							case TRANSPORT:
								if (!hasParameter(parameterId)) {
									return result;
								}
						}
					}
				}

				// Headers must match in both directions, by name and by value without case, so a
				// header only one side carries makes the URIs unequal.
				for (Iterator<NameValuePair> iterator = allHeaders().iterator(); iterator.hasNext(); ) {
					NameValuePair header = iterator.next();
					String headerName = header.name();
					if (!uri.hasHeader(headerName)
							|| !header.value().equalsIgnoreCase(uri.headerValue(headerName))) {
						return result;
					}
				}

				for (Iterator<NameValuePair> iterator = uri.allHeaders().iterator(); iterator.hasNext(); ) {
					NameValuePair header = iterator.next();
					String headerName = header.name();
					if (!hasHeader(headerName)
							|| !header.value().equalsIgnoreCase(headerValue(headerName))) {
						return result;
					}
				}

				if (((_userInfo == null) && (uri.userInfo() != null))
						|| ((_userInfo != null) && (!_userInfo.equals(uri.userInfo())))) {
					return result;
				}
				else {
					// hostPort is compared as written, so for a sip URI "h" and "h:5060" differ
					// even though port() gives 5060 for both.
					return scheme() == uri.scheme() && hostPort().equalsIgnoreCase(uri.hostPort()) ? matched : false;
				}
			}
			else {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void setCoreValue(String newValue) {
		// All three fields are cleared first, so parts missing from the new value do not keep old
		// values.
		_userInfo = null;
		_host = null;
		_port = null;

		// Split off the user info section
		String[] tokens = newValue.split("@", 2);
		// Only the first '@' separates user info, so "alice@h" gives user info alice and leaves
		// "h" to parse.
		if (tokens.length == 2) {
			setUserInfo(tokens[0].trim());
			tokens[0] = tokens[1];
		}

		// Split the host and port. A bracketed IPv6 host holds ':' of its own, so the split starts
		// after its ']'.
		String bracketed = tokens[0].substring(0, tokens[0].indexOf(']') + 1);
		// Example: "[::1]:5070" gives bracketed "[::1]" and splits ":5070" into "" and "5070".
		// Without a ']', indexOf returns -1, so bracketed is empty and the whole text is split.
		tokens = tokens[0].substring(bracketed.length()).split(":", 2);
		if (tokens.length == 2) {
			setPort(tokens[1].trim());
		}

		// The bracketed text is put back in front, so the host in the example above is "[::1]".
		setHost((bracketed + tokens[0]).trim());
	}

	@Override
	public void setQueryPart(String newValue) {
		// The map is replaced, not merged, so headers from an earlier query part are dropped;
		// entries before a malformed one are kept.
		_headers = new HashMap<String, NameValuePair>();
		try {
			String[] tokens = newValue.split("&");
			for (String paramString : tokens) {
				addHeader(new NameValuePair(paramString));
			}
		}
		catch (Exception e) {
			// Stop adding headers at a malformed entry
		}
	}

	private static String convert(String userInfo, String hostPort) {
		// Example: user info "a#b" with host port "h:5060" gives "a%23b@h:5060".
		return (userInfo != null) ? (userInfo.replaceAll("#", "%23") + "@" + hostPort) : hostPort;
	}

	private static String convert(String userInfo, String host, String port) {
		// The branches cover user info and port, each present or absent; with neither present, the
		// host is returned unchanged.
		if ((userInfo != null) && (port != null)) {
			host = userInfo.replaceAll("#", "%23") + "@" + host + ":" + port;
		}
		else if (userInfo != null) {
			host = userInfo.replaceAll("#", "%23") + "@" + host;
		}
		else if (port != null) {
			host = host + ":" + port;
		}
		return host;
	}
}
