package com.symbol.sip.parser;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.HeaderField;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;

/**
 * A header whose name and parameters are addressed through the SipHeaders and SipParameters
 * enumerators. Storage and parsing are inherited from HeaderField.
 */
public class SipHeader extends HeaderField {
	/**
	 * This is the public SipHeader constructor that uses an Enumerator as the header's name.  This
	 * is the constructor that should be used by application developers.
	 * @param headerId The Enumerator associated with the header's name.
	 * @param headerValue Value associated with the header.  This can be null.
	 */
	public SipHeader(SipHeaders headerId, String headerValue) {
		// headerId must not be null, because its toString() becomes the stored name.
		this(headerId.toString(), headerValue);
	}
	
	/**
	 * This is the constructor that should be used internally as opposed to the constructor that uses an Enumerator.
	 * @param headerName The header's name in String form.
	 * @param headerValue The header's value in String form.  Can be null.
	 */
	public SipHeader(String headerName, String headerValue) {
		super(headerName, headerValue);
	}
	
	/**
	 * This method parses the String to construct a SipHeader object.  The expected format of headerString
	 * is <token> [parameters] where <token> = <name> : <value>.  Each parameter is separated by a 
	 * semi-colon and is of the format <parameter-name> [= <parameter-value>].
	 * 
	 * @param headerString The String to be parsed to create this SipHeader object.
	 * @throws SyntaxParseException If there is an error parsing headerString.
	 */
	public SipHeader(String headerString) throws SyntaxParseException {
		super(headerString);
	}
	
	/**
	 * Returns the SipHeader's Enumerator associated with its name.
	 * @return Enumerator associated with header's name.
	 */
	public SipHeaders headerId() {
		return SipHeaders.toEnumerator(headerName());
	}

	/**
	 * Returns TRUE if this SipHeader has the parameter specified; false otherwise.
	 * @param paramaterId Enumerator identifier associated with the specified parameter.
	 * @return TRUE if this SipHeader has the parameter specified; false otherwise.
	 */
	public boolean hasParameter(SipParameters paramaterId) {
		// A null id counts as an absent parameter rather than an error. parameter and
		// parameterValue likewise return null for it, and setParameter and deleteParameter do
		// nothing.
		return paramaterId != null ? hasParameterInHeaderField(SipParameters.toString(paramaterId)) : false;
	}
	
	/**
	 * Returns the Parameter associated with the specified Enumerator.  If 
	 * the parameter is not found, null is returned.
	 * @param paramaterId Enumerator identifier associated with the specified parameter.
	 * @return Parameter associated with the specified parameter string. If not found, 
	 * null is returned.
	 */
	public NameValuePairInterface parameter(SipParameters paramaterId) {
		return paramaterId != null ? parameterInHeaderField(SipParameters.toString(paramaterId)) : null;
	}
	
	/**
	 * Returns the value of the parameter specified.  If the parameter is not found,
	 * null is returned.  {@link #hasParameter(SipParameters)} can be used to determine 
	 * whether a parameter exists or not.
	 * @param paramaterId Enumerator of the parameter whose value has to be returned
	 * @return Value associated with the specified parameter, or null if the parameter
	 * does not exist.
	 */
	public String parameterValue(SipParameters paramaterId) {
		return paramaterId != null ? parameterValueInHeaderField(SipParameters.toString(paramaterId)) : null;
	}
	
	public void setParameter(SipParameters paramaterId) {
		if (paramaterId != null) {
			// A null value stores a name-only parameter, the form without "= value" that the
			// parameter syntax above allows.
			setParameter(SipParameters.toString(paramaterId), null);			
		}
	}
	
	public void setParameter(SipParameters paramaterId, String parameterValue) {
		if (paramaterId != null) {
			setParameter(SipParameters.toString(paramaterId), parameterValue);
		}
	}
	
	public void deleteParameter(SipParameters paramaterId) {
		if (paramaterId != null) {
			deleteParameterInHeaderField(SipParameters.toString(paramaterId));
		}
	}
	
	@Override
	public String name() {
		// Unlike headerId(), which reads headerName(), this passes the stored name through
		// SipHeaders.toString before returning it.
		return SipHeaders.toString(super.name());
	}
}
