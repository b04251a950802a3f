/*
 * Models a URI as a HeaderField whose name is the scheme, with an optional query after '?'.
 * setValue() takes the query off the text it is given and value() puts it back, so the query stays
 * apart from HeaderField's own value.
 */
package com.symbol.sip.generic;

import com.symbol.sip.enumerators.SipUriSchemes;
import com.symbol.sip.generic.exceptions.SyntaxParseException;

/**
 * A URI in the form "scheme:core;parameters?query". The scheme is held as the name, and the core
 * value and parameters as in HeaderField. Subclasses override setCoreValue and setQueryPart, which
 * run inside these constructors, so their fields must have no initializers.
 */
public class Uri extends HeaderField
{
	/**
	 * Null means no query, and value() then adds no '?'.
	 */
	private String _queryPart;

	public Uri(SipUriSchemes scheme, String core)
	{
		super();
		setSchemeName(SipUriSchemes.toString(scheme));
		setCoreValue(core);
	}

	/**
	 * The text is split at the first ':' into the scheme and the rest, for example
	 * "sip:alice@host:5060;lr?subject=x".
	 */
	public Uri(String uriString) throws SyntaxParseException
	{
		super(uriString);
	}

	public String schemeName()
	{
		return name();
	}

	public void setSchemeName(String newValue)
	{
		setName(newValue);
	}

	public String queryPart()
	{
		return _queryPart;
	}

	public void setQueryPart(String newValue)
	{
		_queryPart = newValue;
	}

	@Override
	public String printSeparator()
	{
		return ":";
	}

	@Override
	public String value()
	{
		String query = queryPart();
		// For example, a parent value of "alice@host;lr" with query "subject=x" gives
		// "alice@host;lr?subject=x".
		return (query != null) ? super.value() + "?" + query : super.value();
	}

	@Override
	public void setValue(String newValue)
	{
		// The query follows the parameters, so it is split off before they are parsed.
		String[] tokens = newValue.split("\\?", 2);
		if (tokens.length == 2)
		{
			setQueryPart(tokens[1].trim());
		}
		super.setValue(tokens[0]);
	}
}
