/*
 * Models one SIP header as a name and a value, where the value splits into a core part and
 * ';'-separated parameters. setValue parses incoming text into the core value and a parameter map,
 * and value() rebuilds the text from both. Parameters can therefore be read, added or removed in
 * between, and the printed header reflects the changes. Parsing and printing use ':' and ": " in
 * place of the plain pair's '=', because the inherited constructors call the overridden separator
 * and setValue.
 */
package com.symbol.sip.generic;

import android.util.Log;

import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HeaderField extends NameValuePair
{
	/**
	 * The part of the value before the parameters, such as "<sip:x>" in "<sip:x>;tag=1".
	 */
	private String _coreValue;
	/**
	 * Keyed by the parameter name lower-cased in the English locale, so lookups ignore case and a
	 * later parameter with the same name replaces the earlier one.
	 */
	private HashMap<String, NameValuePair> _parameters;
	
	public HeaderField()
	{
		_parameters = new HashMap<String, NameValuePair>();
	}
	
	public HeaderField(String headerName, String headerValue)
	{
		super(headerName, headerValue);
		
		// The superclass constructor calls the overridden setValue, which has already filled this
		// map with the parsed parameters. Because the field has no initializer, that map survives,
		// and this check keeps it instead of replacing it.
		if (_parameters == null)
			_parameters = new HashMap<String, NameValuePair>();
	}
	
	public HeaderField(String headerString) throws SyntaxParseException
	{
		super(headerString);
		
		// parse in the superclass constructor reaches setValue only when the string contains ':'.
		// Without one, the map is still null here.
		if (_parameters == null)
			_parameters = new HashMap<String, NameValuePair>();
	}
	
	public String headerName()
	{
		return name();
	}
	
	public String headerValue()
	{
		return value();
	}
	
	public ArrayList<NameValuePairInterface> allParameters()
	{
		ArrayList<NameValuePairInterface> result = new ArrayList<NameValuePairInterface>();
		
		if (_parameters != null)
		{
			// HashMap order, so the list need not follow the order in which the parameters were
			// parsed or set.
			for (NameValuePair parameter : _parameters.values())
			{
				result.add(parameter);
			}
		}
		
		return result;
	}
	
	public String parametersString()
	{
		StringBuffer result = new StringBuffer();
		
		for (NameValuePairInterface parameter : allParameters())
		{
			result.append(parameterSeparator() + parameter);
		}
		
		// Each parameter is prefixed with ';', so the first character is dropped. With no
		// parameters the empty string is returned.
		return result.toString().length() > 0 ? result.toString().substring(1) : result.toString();
	}
	
	public int numberOfParameters()
	{
		return _parameters.size();
	}
	
	public boolean hasParameterInHeaderField(String paramaterName)
	{
		return _parameters.containsKey(paramaterName.toLowerCase(Locale.ENGLISH));
	}
	
	public NameValuePair parameterInHeaderField(String paramaterName)
	{
		return _parameters.get(paramaterName.toLowerCase(Locale.ENGLISH));
	}
	
	public String parameterValueInHeaderField(String paramaterName)
	{
		if (paramaterName != null && hasParameterInHeaderField(paramaterName))
		{
			NameValuePair np = parameterInHeaderField(paramaterName);
			
			if (np != null)
				return np.value();
		}
		
		return null;
	}
	
	public String parameterSeparator()
	{
		return ";";
	}
	
	public void setParameter(NameValuePair newParameter)
	{		
		if (newParameter != null)
		{
			if (_parameters == null)
				_parameters = new HashMap<String, NameValuePair>();
			
			// A name differing only in case replaces the existing entry; for example, "Tag"
			// replaces "tag".
			_parameters.put(newParameter.name().toLowerCase(Locale.ENGLISH), newParameter);
		}
	}
	
	public NameValuePair setParameter(String paramName, String paramValue)
	{
		if (paramName != null)
		{
			NameValuePair result = new NameValuePair(paramName, paramValue);
			setParameter(result);
		}
		
		return null;
	}
	
	public ArrayList<NameValuePair> setParameter(String parameterString) throws SyntaxParseException
	{
		ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
		
		// Each piece is parsed with '=' as its separator, so "a=1;b" gives a with value "1" and b
		// with no value, which prints as just "b".
		for (String paramString : parameterString.split(parameterSeparator()))
		{
			NameValuePair parameter = new NameValuePair(paramString);
			setParameter(parameter);
			result.add(parameter);
		}
		
		return result;
	}
	
	public void deleteAllParameters()
	{
		_parameters.clear();
	}
	
	public NameValuePair deleteParameterInHeaderField(String parameterName)
	{
		return _parameters.remove(parameterName.toLowerCase(Locale.ENGLISH));
	}
	
	public String coreValue()
	{
		return _coreValue;
	}
	
	public void setCoreValue(String newValue)
	{
		_coreValue = newValue;
	}

	@Override
	public String separator()
	{
		return ":";
	}
	
	@Override
	public String printSeparator()
	{
		return ": ";
	}

	@Override
	public String value()
	{
		// The inherited toString calls this, so a printed header shows parameters added or removed
		// after parsing.
		StringBuffer result = new StringBuffer();
		
		result.append(coreValue());
		
		for (NameValuePairInterface parameter : allParameters())
		{
			result.append(parameterSeparator() + parameter);
		}
		
		return result.toString();
	}

	@Override
	public void setValue(String newValue)
	{
		// Starts a fresh map, so parameters from an earlier value are dropped before the new ones
		// are parsed.
		_parameters = new HashMap<String, NameValuePair>();
		// The limit of 2 splits only at the first ';'. So "<sip:x>;a=1;b" gives core "<sip:x>" and
		// parameters "a=1;b". An angle-bracketed URI keeps its own ';' parameters, so the split
		// starts after its '>'.
		String uri = newValue.substring(0, newValue.indexOf('>') + 1);
		String[] tokens = newValue.substring(uri.length()).split(parameterSeparator(), 2);
		tokens[0] = uri + tokens[0];
		
		if (tokens.length == 2)
		{
			setCoreValue(tokens[0].trim());
			
			try
			{
				setParameter(tokens[1].trim());
			}
			catch (Exception e)
			{
				// Parameters added before the failure stay in the map, and the core value stays
				// set.
				Log.e("SIP", "setValue() failed!");
			}
		}
		else
		{
			// When no ';' follows the URI, the whole value becomes the core value, untrimmed.
			setCoreValue(newValue);
		}
	}
}
