/*
 * Turns received byte buffers into parsed SIP messages and queues them for reading in arrival
 * order. Each addMessage call parses one buffer as a whole message and tags it with its
 * connection; a buffer that fails to parse is logged and dropped. The class is its own iterator,
 * so iterating consumes the queue.
 */
package com.symbol.sip;

import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.parser.SipMessage;
import com.symbol.wsm.android.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SipPacketizer implements Iterable<SipMessage>, Iterator<SipMessage>
{
	private HashMap<String, byte[]> _partialMassages;
	private ArrayList<SipMessage> _parsedMessages;
	
	public SipPacketizer()
	{
		_partialMassages    = new HashMap<String, byte[]>();
		_parsedMessages = new ArrayList<SipMessage>();
	}
	
	public void addMessage(byte[] message, SipConnectionInterface sipConnection)
	{
		saveMessage(message, sipConnection);
	}

	@Override
	public boolean hasNext()
	{
		return _parsedMessages.size() > 0;
	}

	@Override
	public Iterator<SipMessage> iterator()
	{
		return this;
	}

	/**
	 * Removes and returns the oldest queued message; on an empty queue ArrayList.remove(0) throws
	 * IndexOutOfBoundsException, so check hasNext first.
	 */
	@Override
	public SipMessage next()
	{
		return _parsedMessages.remove(0);
	}
	
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	
	private SipMessage saveMessage(byte[] messageString, SipConnectionInterface sipConnection)
	{
		SipMessage result = null;
		try
		{
			result = SipMessage.create(messageString);
			result.setSipConnection(sipConnection);
			_parsedMessages.add(result);
		}
		catch (SyntaxParseException ex)
		{
			Log.sip.err("Received badly constructed message: " + ex.getMessage(), "SipPacketizer");
			_partialMassages.remove(sipConnection.id());
		}
		catch(Exception ex)
		{
			Log.sip.err("Received badly constructed message: " + ex.getMessage(), "SipPacketizer");
			_partialMassages.remove(sipConnection.id());
		}
		
		return result;
	}
}
