/*
 * Acts as the SIP transport layer on top of ServerThread. It opens listening and client
 * connections and records every local host:port it uses in one shared set. It also wraps client
 * connections in SipConnection objects that are registered by id. validateRequest and
 * validateResponse check parsed messages, and the response check accepts only a top Via whose
 * sent-by is already in that set, so a local address must be recorded before replies to traffic
 * sent from it arrive. Outgoing responses go either through a server transaction (found or created
 * per request) or straight to a connection, with UDP responses routed to the address in the top
 * Via. When a transport closes, its SIP connections are dropped and the user agent is told.
 */
package com.symbol.sip;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.interfaces.NetConnectionInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipServerTransactionListenerInterface;
import com.symbol.sip.interfaces.SipTransportListenerInterface;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.headers.SipHeaderMaxForwards;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.wsm.android.exception.ExceptionGeneralNetworkError;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.Connection;
import com.symbol.wsm.android.transport.NetProtocols;
import com.symbol.wsm.android.transport.ServerThread;
import com.symbol.wsm.android.transport.SipConnection;
import com.symbol.wsm.android.transport.Transport;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SipNetManager extends ServerThread implements SipServerTransactionListenerInterface
{
	/**
	 * Framing lines written around a message's text in debug logs; sendMessage wraps each outgoing
	 * message in paddingOut.
	 */
	protected static final String paddingIn = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n";
	protected static final String paddingOut = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n";
	
	/**
	 * SIP connections made by createSipConnection, keyed by their id(); sipConnection() searches
	 * these keys and onTransportClosed removes entries.
	 */
	private HashMap<String,SipConnectionInterface> _sipConnections = new HashMap<String,SipConnectionInterface>();
	/**
	 * Local host:port strings this manager has listened or connected on; validateResponse rejects
	 * any response whose Via sent-by is not in this set.
	 */
	private HashSet<String> _localHostPortStrings = new HashSet<String>();
	private SipTransportListenerInterface _userAgent;
	
	/**
	 * Only this constructor stores the user agent and starts the server thread; the Log-based
	 * constructors do neither, and the single-argument constructor passes a null certificate file
	 * name here.
	 */
	public SipNetManager(SipTransportListenerInterface userAgent,
						 String cert_fname)
	{
		super(cert_fname, Log.sip);
		
		curThrName = "SIP";
		
		/** initialize */
		_userAgent = userAgent;
		
		/** start server task */
		this.start();
	}
	
	public SipNetManager(Log log)
	{
		super(log);
	}
	
	public SipNetManager(String cert_fname, Log log)
	{
		super(cert_fname, log);
	}
	
	public SipNetManager(SipTransportListenerInterface userAgent)
	{
		this(userAgent, null);
	}
	
	public Transport addListener(String listeningAddress) throws ExceptionGeneralNetworkError
	{
		_localHostPortStrings.add(listeningAddress.split(":", 2)[1]);
		return createServerTransport(listeningAddress);
	}

	@Override
	public void onNewData(Connection netConnection, byte[] messageStream, int len)
	{
	}
	
	@Override
	public Connection getClientConnection(String protocol, String remoteIp, int remotePort)
			throws ExceptionGeneralNetworkError
	{
		Connection result = super.getClientConnection(protocol, remoteIp,  remotePort);
		// Records the local end of every client connection so that responses to requests sent over
		// it pass the Via check in validateResponse.
		_localHostPortStrings.add(result.localIp() + ":" + result.localPort());
		return result;
	}
	
	public SipConnectionInterface createSipConnection(String protocol,
													  String remoteIp,
													  int remotePort)
			throws ExceptionGeneralNetworkError
	{
		// Wraps the network connection from getClientConnection (which records its local address)
		// and registers the wrapper under its id so sipConnection() can find it later.
		SipConnection result = new SipConnection(getClientConnection(protocol, remoteIp, remotePort), this);
		_sipConnections.put(result.id(), result);
		return result;
	}
	
	/**
	 * Returns the first registered connection whose key, split on '-', has remoteHostPort as its
	 * second field, or null if none matches; HashMap order decides the winner when several match,
	 * and a key with no '-' throws ArrayIndexOutOfBoundsException.
	 */
	public SipConnectionInterface sipConnection(String remoteHostPort)
	{
		SipConnectionInterface value = null;
		for (Map.Entry<String, SipConnectionInterface> entry : _sipConnections.entrySet())
		{
			if (entry.getKey().split("-")[1].equals(remoteHostPort))
			{
				value = entry.getValue();
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Checks run in order and the first failure sets the reason: Max-Forwards is added when absent
	 * (so the request is changed even if it is later rejected), then Call-ID, CSeq, From, To and
	 * Via must all exist, Content-Type needs Content-Length, and INVITE needs Contact. On failure
	 * a 400 carrying the reason is sent back on sipConnection and false is returned.
	 */
	protected boolean validateRequest(SipRequest sipRequest, SipConnectionInterface sipConnection)
	{
		String reasonPhrase = null;
		
		/** If MaxForwards is missing, then add it to the received message*/
		if (!sipRequest.hasHeader(SipHeaders.MAX_FORWARDS))
		{
			sipRequest.appendHeader(new SipHeaderMaxForwards());
		}
		
		if (!(sipRequest.hasHeader(SipHeaders.CALL_ID) &&
				sipRequest.hasHeader(SipHeaders.CSEQ) &&
				sipRequest.hasHeader(SipHeaders.FROM) &&
				sipRequest.hasHeader(SipHeaders.TO) &&
				sipRequest.hasHeader(SipHeaders.VIA)))
		{
			reasonPhrase = "Missing either CALL-ID,CSEQ,FROM,TO or VIA header field";
		}
		else if (sipRequest.hasHeader(SipHeaders.CONTENT_TYPE) && (sipRequest.headerContentLength() == null))
		{
			reasonPhrase = "Content-Type header is present but Content-Length header is missing";
		}
		else
		{
			switch (sipRequest.method())
			{
				case INVITE:
					if (!sipRequest.hasHeader(SipHeaders.CONTACT))
					{
						reasonPhrase = "Header CONTACT is missing";
					}
					break;
				default:
					break;
			}
		}
		
		boolean valid = false;
		
		if (reasonPhrase != null)
		{
			logErr("Received badly constructed request: " + reasonPhrase);
			sipConnection.sendResponse(sipRequest.response(400, reasonPhrase));
		}
		else
		{
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Unlike validateRequest, a failure here is only logged and no reply is sent. The Via must be
	 * present, its sent-by must be a recorded local host:port, and a 200 to an INVITE must carry
	 * Contact.
	 */
	protected boolean validateResponse(SipResponse response)
	{
		String errorMessage = null;
		
		SipHeaderVia via = response.headerVia();
		
		if (!(response.hasHeader(SipHeaders.VIA) && (via != null)))
		{
			errorMessage = "ERROR: Header VIA is missing";
		}
		else if (!_localHostPortStrings.contains(via.sentBy()))
		{
			errorMessage = "ERROR: Value of the \"sent-by\" parameter in Via header does not correspond to allowed values";
		}
		else
		{
			switch (response.statusCode())
			{
				case 200:
					if (response.method() == SipMethods.INVITE)
					{
						if (!response.hasHeader(SipHeaders.CONTACT))
						{
							errorMessage = "ERROR: Header CONTACT is missing";
						}
					}
					break;
				default:
					break;
			}
		}
		
		boolean valid;
		if (errorMessage == null)
		{
			valid = true;
		}
		else
		{
			logErr(errorMessage);
			valid = false;
		}
		return valid;
	}
	
	@Override
	public void onTransportClosed(Transport transport, Exception ex)
	{
		logDbg("SipNetManager onTransportClosed() " + transport.getTransportId());

		for (Connection netConnection : transport.getAssociatedConnections())
		{
			// Each network connection of the closed transport is looked up by id; a match is
			// removed before the user agent is told, so sipConnection() no longer returns it.
			SipConnectionInterface sipConnection = _sipConnections.get(netConnection.id());
			if (sipConnection != null)
			{
				_sipConnections.remove(sipConnection.id());
				logWrn("SIP connection have been closed: " + sipConnection);
				_userAgent.onSipConnectionClosed(sipConnection);
			}
		}
	}
	
	/**
	 * Returns the live set, not a copy, so callers see addresses added later and any change they
	 * make alters the Via check.
	 */
	public Collection<String> listeningHosts()
	{
		return _localHostPortStrings;
	}
	
	/**
	 * Sends the request bytes unchanged on the given connection; the result is sendMessage's.
	 */
	public boolean sendRequest(SipRequest requestToSend, NetConnectionInterface connection)
	{
		boolean result = false;
		
		byte[] message = requestToSend.message();
		if (!result)
		{
			result = sendMessage(message, connection);
		}
		return result;
	}
	
	
	/**
	 * Routes the response through the server transaction already held for originalRequest, or
	 * creates one with this manager as its transaction user; a newly created transaction for an
	 * INVITE first sends 100 Trying. Only SipServerTransactionFailure is caught and turned into
	 * false.
	 */
	public boolean sendResponse(SipResponse responseToSend, 
								SipRequest originalRequest,
								SipConnectionInterface sipConnection)
	{
		boolean sent;
		try
		{
			SipServerTransactionInterface serverTransaction = SipTransaction.serverTransaction(originalRequest);
			
			if (serverTransaction == null)
			{
				serverTransaction = new SipServerTransaction(originalRequest, sipConnection, this);
			}
			serverTransaction.sendResponse(responseToSend);
			sent = true;
		}
		catch(SipServerTransactionFailure failure)
		{
			logErr("sendResponse() failed!");
			sent = false;
		}
		
		return sent;
	}
	
	public boolean sendResponse(SipResponse responseToSend, NetConnectionInterface connection)
	{
		log("About to send a response [" + responseToSend.startLine() + "] using connection " + connection);
		boolean result = false;
		
		byte[] message = responseToSend.message();
		SipHeaderVia headerVia =  responseToSend.headerVia();
		// With no Via the response simply goes out on the given connection.
		if (headerVia == null)
		{
			result = sendMessage(message, connection);
		}
		else
		{
			/**
			 *  in case of UDP protocol the response has to be sent to the top most VIA header
			 */
			NetProtocols headerViaProtocol = headerVia.protocol();
			String headerViaHost 	 	   = headerVia.parameterValue(SipParameters.RECEIVED);
			if (headerViaHost == null)
				headerViaHost = headerVia.host();
			int headerViaPort	 	   	   = headerVia.port();
			
			try
			{
				// For non-UDP transports the response must reuse the connection the request came
				// on; if it has closed, nothing is sent and false is returned.
				if (!headerViaProtocol.toString().equals("UDP"))
				{
					if (connection.isConnected())
					{
						result = sendMessage(message, connection);
					}
					else
					{
						logWrn("Connection " + connection + " is no longer connected");
					}
				}
				else
				{
					// UDP reuses the given connection only when protocol, host and port all match
					// the Via target; otherwise a new client connection is opened to that target
					// and the response goes out on it.
					if ((headerViaProtocol == connection.protocol()) && 
						(headerViaHost.equals(connection.remoteIp())) &&
						(headerViaPort == connection.remotePort()))
					{
						result = sendMessage(message, connection);
					}
					else
					{
						Connection newConnection = getClientConnection(headerViaProtocol.toString(), headerViaHost, headerViaPort);
						_localHostPortStrings.add(newConnection.localIp() + ":" + newConnection.localPort());
						log("Created new connection " + newConnection.getId());
						
						result = sendMessage(message, newConnection);
					}
				}
			}
			catch(Exception e)
			{
				// Any exception from connecting or sending ends up here, and the method returns
				// false.
				logErr("Failed to establish a new connection");
			}
		}
		return result;
	}
	
	private boolean sendMessage(byte[] messageToSend,
			 					NetConnectionInterface connection)
	{
		boolean sent;
		// A return of 0 from the connection means success and any other value counts as failure;
		// on success the whole message text is logged at debug level between paddingOut lines.
		if (connection.sendMessage(messageToSend) == 0)
		{
			logDbg(paddingOut + new String(messageToSend) + paddingOut);
			log("Successfully sent " + messageToSend.length + " bytes using connection " + connection);
			sent = true;
		}
		else
		{
			logErr("Failed to send message using connection " + connection);
			sent = false;
		}
		return sent;
	}

	@Override
	public void onAckMissed(SipServerTransaction serverTransaction)
	{
		
	}

	@Override
	public void onCancel(SipCancelRequest cancelRequest,
						 SipServerTransaction serverTransaction)
	{
		
	}

	@Override
	public void onAck(SipAckRequest ackRequest, SipServerTransaction serverTransaction)
	{
		
	}
	
	/**
	 * Logging helpers that write to the SIP log with the TRANSPORT tag at info, debug, warning and
	 * error levels.
	 */
	protected void log(String text)
	{
		Log.sip.inf(text, "TRANSPORT");
	}
	
	protected void logDbg(String text)
	{
		Log.sip.dbg(text, "TRANSPORT");
	}
	
	protected void logWrn(String text)
	{
		Log.sip.wrn(text, "TRANSPORT");
	}
	
	protected void logErr(String text)
	{
		Log.sip.err(text, "TRANSPORT");
	}

	@Override
	public void resetData()
	{
	}
}
