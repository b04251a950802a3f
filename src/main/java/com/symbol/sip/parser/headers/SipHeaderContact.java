package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.SipUriHeader;

import java.util.ArrayList;

/** 
 * Contact header which specifies location to contact the subscriber
 * (i.e. location where the subscriber can be reached)
 */
public class SipHeaderContact extends SipUriHeader implements Comparable<SipHeaderContact>
{
	// ===========================================================================
	// Public Methods
	// ===========================================================================

	/** Constructor */
	public SipHeaderContact(SipUri uri)
	{
		super(SipHeaders.CONTACT, uri);
	}
	
	/** Constructor */
	public SipHeaderContact(String value)
	{
		super(SipHeaders.CONTACT, value);
	}

	/** Priority (q parameter) of this contact ... -1 means not specified */
	public double priority()
	{
		// A missing q gives -1, which sorts below any given q. A q that is not numeric throws
		// NumberFormatException.
		return hasParameter(SipParameters.Q) ? Double.parseDouble(parameterValue(SipParameters.Q)) : -1;
	}
	
	/** Returns sim ring numbers stored in the flw1, flw2 and flw3 parameters */
	public ArrayList<String> simRingNumbers()
	{
		ArrayList<String> result = new ArrayList<String>();
		// The result keeps the order flw1, flw2, flw3 and skips absent ones, so an index need not
		// match the parameter's digit.
		if (hasParameterInHeaderField("flw1")) result.add(parameterValueInHeaderField("flw1"));
		if (hasParameterInHeaderField("flw2")) result.add(parameterValueInHeaderField("flw2"));
		if (hasParameterInHeaderField("flw3")) result.add(parameterValueInHeaderField("flw3"));
		
		return result;
	}
	
	/** Returns expires ... -1 means not specified */
	public long expires()
	{
		// A missing expires gives -1. A non-numeric value throws NumberFormatException.
		return hasParameter(SipParameters.EXPIRES) ? Long.parseLong(parameterValue(SipParameters.EXPIRES)) : -1;
	}
	
	/** Updates or adds expires */
	public void setExpires(long newValue)
	{
		setParameter(SipParameters.EXPIRES, "" + newValue);
	}
	
	/** Updates or adds priority value */
	public void setPriority(double newValue)
	{
		// The value is written in Java double form, so 0.5 gives "0.5" and 1 gives "1.0".
		setParameter(SipParameters.Q, "" + newValue);
	}
	
	/** Compares this contact is greater, equal or smaller than some other contact */
	@Override
	public int compareTo(SipHeaderContact contact)
	{
		// This sorts in ascending priority, so contacts without q (-1) come first. Equal
		// priorities compare as 0.
		return priority() < contact.priority() ? -1 : (priority() > contact.priority() ? 1 : 0);
	}
}
