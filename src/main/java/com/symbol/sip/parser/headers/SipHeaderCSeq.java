package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.parser.SipHeader;

/** 
 * CSeq header holding the sequence number and the request method
 */
public class SipHeaderCSeq extends SipHeader
{
	// ===========================================================================
	// Private Members
	// ===========================================================================

	/** Method used in the request */
	private SipMethods _method; 

	/** Sequence number used in the request */
	private int _seqNumber;

	// ===========================================================================
	// Public Methods
	// ===========================================================================

	public SipHeaderCSeq(SipMethods methodId, int sequenceNumber)
	{
		// The header text is "<number> <method>", for example 5 and INVITE give "5 INVITE".
		// Neither field has an initializer, so values assigned while the superclass constructor
		// runs are kept.
		super(SipHeaders.CSEQ, sequenceNumber + " " + methodId);

		// sequence number 0 is replaced by 1
		if(sequenceNumber == 0)
			setSequenceNumber(1);
	}

	public SipHeaderCSeq(SipMethods methodId)
	{
		// A sequence number of 0 means none was given, and the constructor above turns it into 1.
		this(methodId, 0);
	}

	/** Constructor */
	public SipHeaderCSeq(String value)
	{
		super(SipHeaders.CSEQ, value);
	}

	/** Increments sequence number . Returns new sequence number*/
	public int incrementSequenceNumber()
	{
		// This is not range-checked, so past Integer.MAX_VALUE it wraps to a negative number.
		_seqNumber++;
		return _seqNumber;
	}

	public SipMethods method()
	{
		return _method;
	}

	public int sequenceNumber()
	{
		return _seqNumber;
	}

	/** Updates sequence number */
	public void setSequenceNumber(int newValue)
	{
		_seqNumber = newValue;
	}

	@Override
	public String value()
	{
		// The text is rebuilt from the fields on every call, so setSequenceNumber changes show up
		// here.
		return _seqNumber + " " + _method;
	}

	@Override
	public void setCoreValue(String newValue)
	{
		String []tokens = newValue.split("\\s", 2);
		// The value is split at the first whitespace only. Without whitespace, tokens[1] throws
		// ArrayIndexOutOfBoundsException, and a non-numeric number throws NumberFormatException.
		_seqNumber = Integer.parseInt(tokens[0]); 
		// SipMethods.valueOf throws IllegalArgumentException for a method name that is not in the
		// enum.
		_method = SipMethods.valueOf(tokens[1]); 
	}
}
