package com.symbol.sip.parser.headers;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.parser.SipHeader;
import com.symbol.sip.parser.SipMessage;
import com.symbol.wsm.android.transport.NetProtocols;

/** 
 * Via header with branch and sent by value
 */
public class SipHeaderVia extends SipHeader
{
    // ===========================================================================
	// Private Members
	// ===========================================================================
    
    private NetProtocols _protocol;
    
    /**
     * There are no initializers here or on the other fields, so values set by setCoreValue during
     * the superclass constructor survive.
     */
    private String _host;
    
    private int _port;
    
	// ===========================================================================
	// Public Methods
	// ===========================================================================
    
	/** Constructor from the local end of the connection ... branch (z9hG4bK...) is generated */
	public SipHeaderVia(SipConnectionInterface sipConnection)
	{
        // The sent-by value is the connection's local IP and port. z9hG4bK is the branch prefix
        // SIP 2.0 defines.
        super(SipHeaders.VIA, "SIP/2.0/" + sipConnection.protocol() + " " + sipConnection.localIp() + ":" + sipConnection.localPort() + ";branch=z9hG4bK" + SipMessage.uniqueValue());
	}

	/** Constructor with given protocol name, sentby value and branch */
	public SipHeaderVia(String protocol, String sentBy, String branch)
	{
		super(SipHeaders.VIA, "SIP/2.0/" + protocol + " " + sentBy + ";branch=" + branch);
	}

	/** Constructor with given protocol name and sentby value; branch (z9hG4bK...) is generated */
	public SipHeaderVia(String protocol, String sentBy)
	{
		// The generated branch always starts with z9hG4bK.
		this(protocol, sentBy, "z9hG4bK" + SipMessage.uniqueValue());
	}
	
	/** Constructor from header value ... protocol, sentBy and branch are required */
	public SipHeaderVia(String headerValue) throws SyntaxParseException
	{
		super(SipHeaders.VIA, headerValue);
		
		// This check runs after super, so it sees whatever setCoreValue stored. If the text had no
		// whitespace, both fields are still null.
		if (_protocol == null || _host == null) throw new SyntaxParseException("No protocol or sentBy specified");
		if (!hasParameter(SipParameters.BRANCH)) throw new SyntaxParseException("Parameter 'branch' is missing");
	}
	
	/** Branch parameter */
	public String branch()
	{
		return parameterValue(SipParameters.BRANCH);
	}
	
	/** Network protocol ... UDP, TLS, TCP */
	public NetProtocols protocol()
	{
		return _protocol;
	}
	
	/** Sent by data */
	public String sentBy()
	{
		return _host + ":" + _port;
	}
	
	/** Port where the SIP requests will be received */
	public int port()
	{
		return _port;
	}
	
	/** Update branch parameter */
	public void setBranch(String newValue)
	{
		setParameter(SipParameters.BRANCH, newValue);
	}
	
	/** Update current transport */
	public void setProtocol(NetProtocols newValue)
	{
		_protocol = newValue;
	}
	
	/** Updates &quot;sent by&quot;. If string contains port break it down internally, otherwise default port is used */
	public void setSentBy(String newValue)
	{
		// The split happens at the first colon only, so "host:5070" gives host "host" and port
		// 5070. A bracketed IPv6 host holds ':' of its own, so the split starts after its ']'.
		String bracketed = newValue.substring(0, newValue.indexOf(']') + 1);
		String[] tokens = newValue.substring(bracketed.length()).split(":", 2);
		
		_host = bracketed + tokens[0];
		// A port that is not numeric throws NumberFormatException. Without a port, the default
		// depends on _protocol, so set the protocol first.
		if (tokens.length == 2) _port = Integer.parseInt(tokens[1]);
		else if (_protocol == NetProtocols.TLS) _port = 5061;
		else _port = 5060;
	}
    
    /** Host or IP address stored in sentby */
    public String host()
    {
    	return _host;
    }
	
    /** 
	 * Core value of this header
	 * 
	 * @return Value of the Via header before ';'
	 */
	@Override
    public String coreValue()
    {
        // Parameters such as branch are not part of this text.
        return "SIP/2.0/" + protocol() + " " + sentBy();
    }
    
    
    @Override
    public void setCoreValue(String newValue)
    {
    	String[] tokens = newValue.split("\\s", 2);
    	// Text without whitespace leaves protocol, host and port unchanged.
    	if (tokens.length != 2) return;
    	
    	String[] tokens2 = tokens[0].split("/", 3);
    	// "SIP/2.0/UDP" splits into three parts, and the third, "UDP", is trimmed; transport names
    	// are not case-sensitive. A name not in NetProtocols leaves no protocol, which the parsing
    	// constructor rejects.
    	if (tokens2.length == 3) {
    		try {
    			_protocol = NetProtocols.valueOf(tokens2[2].trim().toUpperCase());
    		} catch (IllegalArgumentException e) {
    			_protocol = null;
    		}
    	}
    	
    	// This must follow the protocol assignment, because the default port (5061 for TLS,
    	// otherwise 5060) is chosen from _protocol.
    	setSentBy(tokens[1]);
    }
}
