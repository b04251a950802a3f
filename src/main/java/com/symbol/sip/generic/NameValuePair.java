/*
 * Stores a name and an optional value, parsing "name=value" text and printing it back. The parse
 * separator and the print separator are kept apart, so a subclass can read one form and write
 * another. parse and toString call the overridable accessors, so overrides take effect even while
 * the superclass constructor runs.
 */
package com.symbol.sip.generic;

import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;

public class NameValuePair implements NameValuePairInterface
{
	private String _name;
	private String _value;
	/**
	 * Passed to String.split in parse, so it is read as a regular expression.
	 */
	private String _separator;
	/**
	 * The text toString places between the name and the value; it defaults to the parse separator.
	 */
	private String _printSeparator;
	
	public NameValuePair()
	{
		_separator = "=";
		_printSeparator = _separator;
	}
	
	public NameValuePair(String nameValueString)
			throws SyntaxParseException
	{
		_separator = "=";
		_printSeparator = _separator;
		parse(nameValueString);
	}
	
	public NameValuePair(String name, String value)
	{
		_separator = "=";
		_printSeparator = _separator;
		setName(name);
		setValue(value);
	}
	
	@Override
	public String name()
	{
		return _name;
	}

	@Override
	public void setName(String newName)
	{
		_name = newName;
	}
	
	@Override
	public void setPrintSeparator (String newPrintSeparator)
	{
		_printSeparator = newPrintSeparator;
	}
	
	@Override
	public void setSeparator (String newSeparator)
	{
		_separator = newSeparator;
	}

	@Override
	public String value()
	{
		return _value;
	}

	@Override
	public void setValue(String newValue)
	{
		_value = newValue;
	}
	
	@Override
	public void parse(String nameValueString)
			throws SyntaxParseException
	{
		if (nameValueString != null)
		{
			String[] tokens;
			
			// The limit of 2 splits only at the first separator, so "maddr=a=b" gives name "maddr"
			// and value "a=b". Text without a separator sets only the name and leaves the value
			// unchanged.
			tokens = nameValueString.split(separator(), 2);				
			setName(tokens[0].trim());
			
			if (tokens.length == 2)
			{
				setValue(tokens[1].trim());
			}
		}
		else
		{
			throw new SyntaxParseException("Cannot parse a null string");
		}
	}

	@Override
	public String separator()
	{
		return _separator;
	}
	
	@Override
	public String printSeparator()
	{
		return _printSeparator;
	}

	@Override
	public String toString()
	{
		// A null value prints the name alone, as with "lr".
		return value() != null ? name() + printSeparator() + value() : name();
	}
}
