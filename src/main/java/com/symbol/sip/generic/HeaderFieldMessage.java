/*
 * Holds a SIP message's header section as HeaderField objects, with header-named wrappers over the
 * name-value-pair operations it inherits. setMessage splits the text into lines, joins folded
 * lines and passes each header line to appendHeader. appendHeader turns comma-separated values
 * into separate headers, but keeps quoted commas and comma-space lists together. The factory
 * overrides return HeaderField objects, so header parameters are split off as pairs are created.
 */
package com.symbol.sip.generic;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class HeaderFieldMessage extends NameValuePairMessage
{
	public HeaderFieldMessage()
	{}
	
	public HeaderFieldMessage(String messageString)
			throws Exception
	{
		super(messageString);
	}
	
	public HeaderFieldMessage(byte[] messageByteStream)
			throws SyntaxParseException
	{
		super(messageByteStream);
	}
	
	public boolean hasHeader(String headerName)
	{
		return hasPair(headerName);
	}
	
	public boolean hasHeader(SipHeaders headerId)
	{
		// Looks the header up by its canonical spelling, so CALL_ID is searched as "Call-ID".
		return hasHeader(headerId.toString());
	}
	
	public ArrayList<NameValuePairInterface> allHeaders()
	{
		return allPairs();
	}
	
	public int totalHeaders()
	{
		return totalPairs();
	}
	
	public int totalHeaders(String headerName)
	{
		return totalPairs(headerName);
	}
	
	public NameValuePairInterface header(String headerName, int occurance)
	{
		return pair(headerName, occurance);
	}
	
	public NameValuePairInterface header(String headerName)
	{
		return pair(headerName);
	}
	
	public ArrayList<NameValuePairInterface> headersInHeaderFieldMessage(String headerName)
	{
		return pairs(headerName);
	}
	
	public HashSet<String> headerNames()
	{
		return pairNames();
	}
	
	public String headerValue(String headerName, int occurance)
	{
		return pairValue(headerName, occurance);
	}
	
	public String headerValue(String headerName)
	{
		return pairValue(headerName);
	}
	
	public NameValuePairInterface topHeader(String headerName)
	{
		return topPair(headerName);
	}
	
	public NameValuePairInterface bottomHeaderInHeaderFieldMessage(String headerName)
	{
		return bottomPair(headerName);
	}
	
	public void appendHeader(NameValuePairInterface newHeader)
	{
		appendPair(newHeader);
	}
	
	public NameValuePairInterface appendHeader(String headerName, String headerValue)
			throws SyntaxParseException
	{
		return appendPair(headerName, headerValue);
	}
	
	public NameValuePairInterface appendHeader(String headerString)
			throws SyntaxParseException
	{
		String[] tokens;
		NameValuePairInterface result = null;
		String prevValue = null;
		String ajustedValue = null;

		// The limit of 2 keeps later colons, such as in "sip:alice@host", inside tokens[1].
		tokens = headerString.split(":", 2);
		
		// Split comma-separated values, rejoining pieces that belong together
		for (String value : tokens[1].split(","))
		{
			// A piece starting with a space continues the previous piece. The header just appended
			// for it is removed and re-added joined. So "a, b" stays one header "a, b", while
			// "a,b" yields two. A piece held back for an unmatched quote was not appended, and is
			// completed below instead.
			if (value.startsWith(" ") && prevValue != null && ajustedValue == null)
			{
				deleteBottomHeaderInHeaderFieldMessage(tokens[0].trim());
				
				String tmp_str = prevValue + "," + value;
				value = tmp_str;
			}

			// For "Doe,John" <sip:x>, the piece ` "Doe` holds one quote and waits. The next piece
			// `John" <sip:x>` is joined to it as ` "Doe,John" <sip:x>`, which has two quotes and
			// is appended.
			if (ajustedValue != null)
			{
				String tmp_str = ajustedValue + "," + value;
				value = tmp_str;
				ajustedValue = null;
			}

			// Kept so that a following piece starting with a space can be joined to it.
			prevValue = value;
				
			// An odd number of quotes means the value continues past the comma
			if (count(value, '"') % 2 > 0)
			{				
				ajustedValue = value;
			}
			else
			{
				// result ends as the header appended last, or null when every piece was held back.
				result = appendHeader(tokens[0].trim(), value.trim());							
			}			
		}
		
		return result;
	}
	
	public void appendHeaders(Collection newHeaders)
	{
		appendPairs(newHeaders);
	}
	
	public void insertHeader(NameValuePairInterface newHeader)
	{
		insertPair(newHeader);
	}
	
	public NameValuePairInterface insertHeader(String headerName, String headerValue)
			throws SyntaxParseException
	{
		return insertPair(headerName, headerValue);
	}
	
	public NameValuePairInterface insertHeader(String headerString)
			throws SyntaxParseException
	{
		return insertPair(headerString);
	}
	
	public void deleteHeader(String headerName, int occurance)
	{
		deletePair(headerName, occurance);
	}
	
	public void deleteHeader(String headerName)
	{
		deletePair(headerName);
	}
	
	public void deleteTopHeaderInHeaderFieldMessage(String headerName)
	{
		deleteTopPair(headerName);
	}
	
	public void deleteBottomHeaderInHeaderFieldMessage(String headerName)
	{
		deleteBottomPair(headerName);
	}
	
	public NameValuePairInterface setHeader(String headerName, String headerValue, int occurance)
			throws SyntaxParseException
	{
		return setPair(headerName, headerValue, occurance);
	}
	
	public NameValuePairInterface setHeader(String headerName, String headerValue)
			throws SyntaxParseException
	{
		return setPair(headerName, headerValue);
	}
	
	public void setHeader(NameValuePairInterface newHeader, int occurance)
	{
		setPair(newHeader, occurance);
	}
	
	public void setHeader(NameValuePairInterface newHeader)
	{
		setPair(newHeader);
	}
	
	@Override
	public NameValuePairInterface nameValuePairInstance(String headerName, String headerValue)
			throws SyntaxParseException
	{
		// Pairs built from a name and a value become HeaderField objects, so parameters are split
		// off the value.
		return new HeaderField(headerName, headerValue);
	}

	@Override
	public NameValuePairInterface nameValuePairInstance(String headerString)
			throws SyntaxParseException
	{
		// Pairs built from a "Name: value" line also become HeaderField objects, parsed with ':'
		// as the separator.
		return new HeaderField(headerString);
	}

	@Override
	public void setMessage(String messageString)
			throws SyntaxParseException
	{
		// Each line without a leading space starts a header, and lines starting with a space are
		// folded into it. The header is appended when the next unindented line or the end is
		// reached.
		StringBuffer lastHeaderString = new StringBuffer();
		
		// delimeter() is inherited, and each piece is one physical line.
		for (String headerString : messageString.split(delimeter()))
		{	
			if (headerString.startsWith(" "))
			{
				lastHeaderString.append(" " + headerString.trim());
			}
			else
			{
				// Before the first line nothing is pending, so nothing is appended yet.
				if (lastHeaderString.length() > 0)
				{
					appendHeader(lastHeaderString.toString());
					// Empties the buffer so the next header starts from nothing.
					lastHeaderString.setLength(0);
				}
				
				lastHeaderString.append(headerString);
			}
		}
		
		// The last header has no following line to trigger its append, so it is flushed here.
		if (lastHeaderString.length() > 0)
		{
			appendHeader(lastHeaderString.toString());
		}
	}
	
	/**
	 * Counts the occurrences of one character, giving 0 for null. appendHeader uses it to detect
	 * an unbalanced quote.
	 */
	private int count(String sourceString, char lookFor)
	{
		int count = 0;
		
		if (sourceString != null)
		{
			for (int i=0; i < sourceString.length(); i++)
			{
				char c = sourceString.charAt(i);
				
				if (c == lookFor)
					count = count + 1;
			}
		}
		
		return count;
	}
}
