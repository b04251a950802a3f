package com.symbol.sip.parser;

import com.symbol.sip.enumerators.SipExtensions;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.HeaderFieldMessage;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderContact;
import com.symbol.sip.parser.headers.SipHeaderContentLength;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderMaxForwards;
import com.symbol.sip.parser.headers.SipHeaderSessionExprires;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.sip.parser.methods.SipInviteRequest;
import com.symbol.wsm.android.sdp.stack.SdpMessage;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A SIP request or response made of a start line, headers kept by HeaderFieldMessage, and a raw
 * byte body. Typed accessors return null, 0, 1 or -1 when their header is absent.
 */
public class SipMessage extends HeaderFieldMessage {
	private static final HashSet<SipHeaders> multiHeaders;
	
	private String _startLine;
	private byte[] _body;
	private SipConnectionInterface _sipConnection;
	private Object _applicationData;
	
	static {
		// Headers printed on separate lines, one per value
		multiHeaders = new HashSet<SipHeaders>();
		multiHeaders.add(SipHeaders.CONTACT);
		multiHeaders.add(SipHeaders.RECORD_ROUTE);
		multiHeaders.add(SipHeaders.ROUTE);
		multiHeaders.add(SipHeaders.VIA);
	}
	
	public static SipMessage create(byte[] messageString) throws SyntaxParseException {
		// Only the first 10 bytes are decoded, which covers the longest keyword compared below.
		// messageString must therefore be at least 10 bytes long, or the String constructor
		// throws. For "INVITE sip:a@b SIP/2.0", the bytes "INVITE sip" split on whitespace to
		// "INVITE".
		String startLine = (new String(messageString, 0, 10)).split("\\s")[0];
		// A response is recognised by its version token. ACK, CANCEL and INVITE get their own
		// request classes, and any other method gets a plain SipRequest.
		SipMessage result = startLine.equals("SIP/2.0") ? new SipResponse(messageString) :
							startLine.equals("ACK") ? new SipAckRequest(messageString) : 
							startLine.equals("CANCEL") ?  new SipCancelRequest(messageString) : 
							startLine.equals("INVITE") ? new SipInviteRequest(messageString) :
							new SipRequest(messageString);
		
		return result;
	}
	
	public static SipRequest create(SipRequest sipRequest) {
		SipRequest result;
		
		// This copies the request into the class that matches its method, mirroring
		// create(byte[]).
		switch (sipRequest.method()) {
			case ACK:
				result = new SipAckRequest(sipRequest);
				break;
			
			case CANCEL:
				result = new SipCancelRequest(sipRequest);
				break;
				
			case INVITE:
				result = new SipInviteRequest(sipRequest);
				break;
				
			default:
				result = new SipRequest(sipRequest);
				break;
		}
		
		return result;
	}
	
	public static String uniqueValue() {
		// Returns System.nanoTime() as a decimal string.
		return System.nanoTime() + "";		
	}
	
	/** Default constructor */
	public SipMessage() {
		super();
	}
	
	/**
	 * Constructs a SipMessage instance based on the parameter passed messageString.
	 * @param messageByteStream Byte array representing a Sip message.
	 * @throws SyntaxParseException If there is an error parsing messageByteStream
	 */
	public SipMessage(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}
	
	public boolean isRequest() {
		return false;
	}
	
	/**
	 * Sets the body to a String representation of sdpMessage and adds the
	 * Content-Type header if sdpMessage is not null.
	 * @param sdpMessage The SDP message to set as the body.
	 */
	public void setBody(SdpMessage sdpMessage) {
		if (sdpMessage != null) {
			// The SDP text is encoded with the default charset, and Content-Length is updated
			// through setBody(byte[]).
			setBody(sdpMessage.toString().getBytes());
			setHeader(new SipHeader(SipHeaders.CONTENT_TYPE, "application/sdp"));
		}
	}
	
	/**
	 * Returns a byte[] representing this SipMessage.
	 * If the byte[] representing the body is null, this string is simply
	 * toString().getBytes(), otherwise, it is a byte[] that is the concatenation
	 * of toString().getBytes()+ [CRLF] + [CRLF] + body;
	 * @return A byte[] representation of this SipMessage.
	 */
	public byte[] message() {
		byte[] result;
		
		if (body() == null) {
			result = toString().getBytes();
		} else {
			// toString() renders the body through the default charset, which would alter binary
			// bodies. So only the header block before the first \r\n\r\n is kept, and the raw body
			// bytes are appended after a fresh CRLF CRLF.
			String[] tokens = toString().split("\\r\\n\\r\\n", 2);
			byte[] headerBytes = tokens[0].getBytes();
			int bodyOffset = headerBytes.length;
			// The array holds the header bytes, the 4 separator bytes and the body. For example,
			// 120 header bytes and a 30-byte body give 154 bytes, with the body starting at index
			// 124.
			result = new byte[bodyOffset + 4 + body().length];
			System.arraycopy(headerBytes, 0, result, 0, bodyOffset);
			result[bodyOffset] = 0xD;
			result[bodyOffset + 1] = 0xA;
			result[bodyOffset + 2] = 0xD;
			result[bodyOffset + 3] = 0xA;
			System.arraycopy(body(), 0, result, bodyOffset + 4, body().length);
		}
		
		return result;
	}
	
	/**
	 * Returns the body of this SipMessage represented as a byte[], or null if no 
	 * body.
	 * @return Body of this SipMessage as a byte[].
	 */
	public byte[] body() {
		return _body;
	}
	
	/**
	 * Returns the body as a String.
	 * @return Body of this SipMessage as a String.
	 */
	public String bodyAsString() {
		return body() == null ? "" : new String(body());
	}
	
	/**
	 * Returns the length of the body represented by this SipMessage.
	 * @return Length of the body.
	 */
	public int bodyLength() {
		return _body == null ? 0 : _body.length;
	}
	
	/**
	 * Returns the SipConnection associated with this SipMessage.
	 * @return SipConnection associated with this SipMessage.
	 */
	public SipConnectionInterface sipConnection() {
		return _sipConnection;
	}
	
	/**
	 * Returns the Call-ID header value of this SipMessage.  null is returned if there is no
	 * such header.
	 * @return Value of the Call-ID header or null if there is none.
	 */
	public String callId() {
		SipHeaderCallId sipHeaderCallId = headerCallId();
		return sipHeaderCallId != null ? sipHeaderCallId.value() : null;
	}
	
	/**
	 * Returns the URI associated with the Contact header of this SipMessage.  null is returned
	 * if there is none
	 * @return  URI associated with the Contact header of this SipMessage.
	 */
	public SipUri contactUri() {
		SipHeaderContact sipHeaderContact = headerContact();
		return sipHeaderContact != null ? sipHeaderContact.uri() : null;
	}
	
	/**
	 * Returns the value of the Content-Length header.
	 * @return Value of the Content-Length header.
	 */
	public int contentLength() {
		SipHeaderContentLength headerContentLength = headerContentLength();
		return headerContentLength != null ? headerContentLength.length() : 0;
	}
	
	/**
	 * Returns the value of the CSeq header.  One is returned if there is no such header.
	 * @return Value of the CSeq header or one if absent
	 */
	public int sequenceNumber() {
		SipHeaderCSeq sipHeaderCSeq = headerCSeq();
		return sipHeaderCSeq != null ? sipHeaderCSeq.sequenceNumber() : 1;
	}
	
	public String toTag() {
		if (hasHeader(SipHeaders.TO)) {
			SipHeaderTo sipHeaderTo = headerTo();
			return sipHeaderTo != null ? sipHeaderTo.tag() : null;
		}
		
		return null;
	}
	
	public String fromTag() {
		if (hasHeader(SipHeaders.FROM)) {
			SipHeaderFrom sipHeaderFrom = headerFrom();
			return sipHeaderFrom != null ? sipHeaderFrom.tag() : null;
		}
		
		return null;
	}
	
	/**
	 * Returns the user string in the SipUri associated with the From header of this SipMessage.
	 * @return String representing the user string in the SipUri assocaited with the From header
	 * of this SipMessage or null if no user string exists.
	 */
	public String fromUser() {
		SipHeaderFrom sipHeaderFrom = headerFrom();
		return sipHeaderFrom != null ? sipHeaderFrom.userInfo() : null;
	}
	
	/**
	 * Returns the user string in the SipUri associated with the To header of this SipMessage.
	 * @return String representing the user string in the SipUri associated with the To header
	 * of this SipMessage or null if no user string exists.
	 */
	public String toUser() {
		SipHeaderTo sipHeaderTo = headerTo();
		return sipHeaderTo != null ? sipHeaderTo.userInfo() : null;
	}
	
	/**
	 * Returns the SipUri associated with the From header of this SipMessage, or null if there
	 * is no such header.  The SipUri is an encapsulation of the From header, so any changes to
	 * the SipUri will be reflected back into the SipHeader.
	 * @return SipUri associated with the From header of this SipMessage.  If the header is not
	 * found, null is returned.
	 */
	public SipUri fromUri() {
		SipHeaderFrom headerFrom = headerFrom();
		return headerFrom != null ? headerFrom.uri() : null;
	}
	
	/**
	 * Returns the SipUri associated with the To header of this SipMessage, or null if there
	 * is no such header.  The SipUri is an encapsulation of the To header, so any changes to
	 * the SipUri will be reflected back into the SipHeader.
	 * @return SipUri associated with the To header of this SipMessage.  If the header is not
	 * found, null is returned.
	 */
	public SipUri toUri() {
		SipHeaderTo headerTo = headerTo();
		return headerTo != null ? headerTo.uri() : null;
	}
	
	/**
	 * Returns the number specified in the Max-Forwards header.  -1 is returned if there is no
	 * such header.
	 * @return Value of the Max-Forwards header or -1 if there is no such header.
	 */
	public int maxForwards() {
		SipHeaderMaxForwards headerMaxForwards = headerMaxForwards();
		// Both the typed header and hasHeader must agree before the value is used; otherwise the
		// result is -1.
		return headerMaxForwards != null && hasHeader(SipHeaders.MAX_FORWARDS) ? headerMaxForwards.forwards() : -1;
	}
	
	/**
	 * Decrements the value of the Max-Forwards header.  If there is no such header, this method
	 * has no effect.  This header will not be set to a value less than zero.
	 */
	public void decremenMaxForwards() {
		int result = maxForwards();
		if (result > 0) {
			setHeader(new SipHeaderMaxForwards(result - 1));
		}
	}
	
	/**
	 * Returns the SipMethod associated with this SipMessage as specified in the CSeq header.
	 * @return SipMethod associated with this SipMessage as specified in the CSeq header.
	 */
	public SipMethods method() {
		SipHeaderCSeq sipHeaderCSeq = headerCSeq();
		return sipHeaderCSeq != null ? sipHeaderCSeq.method() : null;
	}
	
	public String methodName() {
		// A missing CSeq yields the text "null" rather than a null reference.
		return method() + "";
	}
	
	/**
	 * Returns an ArrayList of SipUri objects representing the SipUris present in the Route headers.
	 * 
	 * Note: The SipUri objects are encapsulations of the Route headers' SipUri objects,
	 * so any changes to the returned SipUri objects will be reflected back into the Route
	 * headers.
	 * 
	 * The ArrayList will consist of zero or more SipUri objects.
	 * @return ArrayList of SipUri objects representing the SipUris present in the Route headers
	 */
	public ArrayList<SipUri> routes() {
		ArrayList<SipUri> result = new ArrayList<SipUri>();
		
		if (hasHeader(SipHeaders.ROUTE)) {
			for (SipHeader sipHeader : headers(SipHeaders.ROUTE)) {
				// The cast relies on Route headers being SipUriHeader instances, as
				// nameValuePairInstance creates them. A plain SipHeader added under this name
				// would fail the cast.
				result.add(((SipUriHeader)sipHeader).uri());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an ArrayList of SipUri objects representing the SipUris present in the Record-Route headers.
	 * 
	 * Note: The SipUri objects are encapsulations of the Record-Route headers' SipUri objects,
	 * so any changes to the returned SipUri objects will be reflected back into the Record-Route
	 * headers.
	 * 
	 * The ArrayList will consist of zero or more SipUri objects.
	 * @return ArrayList of SipUri objects representing the SipUris present in the Record-Route headers
	 */
	public ArrayList<SipUri> recordRoutes() {
		ArrayList<SipUri> result = new ArrayList<SipUri>();
		
		if (hasHeader(SipHeaders.RECORD_ROUTE)) {
			for (SipHeader sipHeader : headers(SipHeaders.RECORD_ROUTE)) {
				// This has the same cast requirement as routes(), applied to Record-Route headers.
				result.add(((SipUriHeader)sipHeader).uri());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an ArrayList of SipMethods specified in the Allow header.
	 * @return SipMethods listed in the Allow header.
	 */
	public ArrayList<SipMethods> allow() {
		ArrayList<SipMethods> result = new ArrayList<SipMethods>();
		
		for (String value : values(SipHeaders.ALLOW)) {
			// A list written "INVITE, ACK" is held as one value, so it is split here. valueOf is
			// exact and case-sensitive, and a method that is not a SipMethods constant is left out.
			for (String method : value.split(",")) {
				try {
					result.add(SipMethods.valueOf(method.trim()));
				} catch (IllegalArgumentException e) {
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<SipExtensions> supported() {
		ArrayList<SipExtensions> result = new ArrayList<SipExtensions>();
		
		for (String value : values(SipHeaders.SUPPORTED)) {
			result.add(SipExtensions.toEnumerator(value));
		}
		
		return result;
	}
	
	public SipHeader appendHeader(SipHeaders headerId, String headerValue) throws SyntaxParseException {
		return (SipHeader) appendHeader(headerId.toString(), headerValue);
	}
	
	/**
	 * Inserts the specified SipHeader into this SipMessage such that it subsequently appears
	 * as the first header before any other headers having the same name.
	 * @param newHeader Header to be inserted into this SipMessage
	 */
	public void insertHeader(SipHeader newHeader) {
		super.insertHeader(newHeader);
	}
	
	public SipHeader insertHeader(SipHeaders headerId, String headerValue) throws SyntaxParseException {
		return (SipHeader) insertHeader(headerId.toString(), headerValue);
	}

	public void deleteHeader(SipHeaders headerId) {
		deleteHeader(headerId.toString());
	}
	
	public void deleteTopHeader(SipHeaders headerId) {
		deleteTopHeaderInHeaderFieldMessage(headerId.toString());
	}
	
	public void deleteBottomHeader(SipHeaders headerId) {
		deleteBottomHeaderInHeaderFieldMessage(headerId.toString());
	}
	
	public ArrayList<SipHeader> headers(SipHeaders headerId) {
		ArrayList<SipHeader> result = new ArrayList<SipHeader>();
		
		for (NameValuePairInterface nameValuePairInterface : headersInHeaderFieldMessage(headerId.toString())) {
			result.add((SipHeader) nameValuePairInterface);
		}
		
		return result;
	}
	
	public int totalHeaders(SipHeaders headerId) {
		return totalHeaders(headerId.toString());
	}
	
	public String headerValue(SipHeaders headerId) {
		return headerValue(headerId.toString());
	}

	public SipHeader header(SipHeaders headerId) {
		return (SipHeader) header(headerId.toString());
	}
	
	public NameValuePairInterface bottomHeader(SipHeaders headerId) {
		return bottomHeaderInHeaderFieldMessage(headerId.toString());
	}
	
	public SipHeaderCallId headerCallId() {
		return (SipHeaderCallId) header(SipHeaders.CALL_ID);
	}
	
	public SipHeaderContact headerContact() {
		return (SipHeaderContact) header(SipHeaders.CONTACT);
	}
	
	public ArrayList<SipHeaderContact> headersContact() {
		ArrayList<SipHeaderContact> result = new ArrayList<SipHeaderContact>();
		
		for (SipHeader sipHeader : headers(SipHeaders.CONTACT)) {
			result.add((SipHeaderContact) sipHeader);
		}
		
		return result;
	}
	
	public SipHeaderContentLength headerContentLength() {
		return (SipHeaderContentLength) header(SipHeaders.CONTENT_LENGTH);
	}
	
	public SipHeaderCSeq headerCSeq() {
		return (SipHeaderCSeq) header(SipHeaders.CSEQ);
	}
	
	public SipHeaderFrom headerFrom() {
		return (SipHeaderFrom) header(SipHeaders.FROM);
	}
	
	public SipHeaderMaxForwards headerMaxForwards() {
		return (SipHeaderMaxForwards) header(SipHeaders.MAX_FORWARDS);
	}
	
	public SipUriHeader headerRecordRoute() {
		return (SipUriHeader) header(SipHeaders.RECORD_ROUTE);
	}
	
	public SipUriHeader headerReferredBy() {
		return (SipUriHeader) header(SipHeaders.REFERRED_BY);
	}
	
	public SipHeaderSessionExprires headerSessionExprires() {
		return (SipHeaderSessionExprires) header(SipHeaders.SESSION_EXPIRES);
	}
	
	public SipUriHeader headerRoute() {
		return (SipUriHeader) header(SipHeaders.ROUTE);
	}
	
	public SipHeaderTo headerTo() {
		return (SipHeaderTo) header(SipHeaders.TO);
	}
	
	public SipHeaderVia headerVia() {
		return (SipHeaderVia) header(SipHeaders.VIA);
	}
	
	public ArrayList<SipHeaderVia> headersVia() {
		ArrayList<SipHeaderVia> result = new ArrayList<SipHeaderVia>();
		
		for (SipHeader sipHeader : headers(SipHeaders.VIA)) {
			result.add((SipHeaderVia) sipHeader);
		}
		
		return result;
	}
	
	public NameValuePairInterface setHeader(SipHeaders headerId, String value, int pos) throws SyntaxParseException {
		return setHeader(headerId.toString(), value, pos);		
	}
	
	public NameValuePairInterface setHeader(SipHeaders headerId, String value) throws SyntaxParseException {
		return setHeader(headerId.toString(), value);
	}
	
	public ArrayList<String> values(SipHeaders headerId) {
		return pairValues(headerId.toString());
	}
	
	public String startLine() {
		return _startLine;
	}
	
	public void setStartLine(String newValue) throws SyntaxParseException {
		// The value is stored as given with no parsing, and the declared exception is never thrown
		// here.
		_startLine = newValue;
	}
	
	/**
	 * Sets the body of this SipMessage to newValue and updates the Content-Length header.
	 * Has no effect if newValue is null.
	 * @param newValue Body byte[] to set.
	 */
	public void setBody(byte[] newValue) {
		if (newValue != null) {
			_body = newValue;
			// Content-Length always tracks the stored body. A null newValue leaves both untouched.
			setHeader(new SipHeaderContentLength(_body.length));
		}
	}
	
	/**
	 * Sets the body of this SipMessage to the byte[] representation of newValue.
	 * @param newValue Body String to set.
	 */
	public void setBody(String newValue) {
		// newValue must not be null, because getBytes on it throws before the null check in
		// setBody(byte[]) is reached.
		setBody(newValue.getBytes());
	}
	
	/**
	 * Sets the sequence number to the value of newValue.
	 * @param newValue Value to set the sequence number to.
	 */
	public void setSequenceNumber(int newValue) {
		SipHeaderCSeq sipHeaderCSeq = this.headerCSeq();
		
		if (sipHeaderCSeq != null) {
			sipHeaderCSeq.setSequenceNumber(newValue);
		}
	}
	
	public void setToTag() {
		SipHeaderTo headerTo = headerTo();
		if (headerTo != null) {
			headerTo.setTag();
		}
	}
	
	public void setToTag(String tag) {
		SipHeaderTo headerTo = headerTo();
		// Unlike setToTag(), this also requires hasHeader(TO) before setting the tag.
		if (headerTo != null && hasHeader(SipHeaders.TO)) {
			headerTo.setTag(tag);
		}
	}
	
	/**
	 * Sets this SipMessage's SipConnection to newValue.
	 * @param newValue SipConnection to set for this SipMessage.
	 */
	public void setSipConnection(SipConnectionInterface newValue) {
		_sipConnection = newValue;
	}
	
	@Override
	public NameValuePairInterface appendHeader(String headerString) throws SyntaxParseException {
		// Every comma in a WWW-Authenticate line, quoted or not, becomes a semicolon, so its
		// comma-separated challenge fields are parsed as header parameters. The name test ignores
		// case and leading whitespace.
		return headerString.trim().toUpperCase().startsWith("WWW-AUTHENTICATE") ? 
				super.appendHeader(headerString.replaceAll(",", ";")) : super.appendHeader(headerString);
	}
	
	/**
	 * Returns an instance of SipHeader or one of its subclasses that most closely matches the specified
	 * header name and header value.  The possible names returned are:
	 * 
	 * SipHeaderCallId
	 * SipHeaderContact
	 * SipHeaderContentLength
	 * SipHeaderCSeq
	 * SipHeaderFrom
	 * SipHeaderMaxForwards
	 * SipHeaderSessionExprires
	 * SipHeaderTo
	 * SipHeaderVia
	 * SipUriHeader.
	 *
	 * If the name doesn't match any of the above, then SipHeader is returned.
	 * @param headerName Header name to search against.
	 * @param headerValue Header value to search against.
	 * @return SipHeader or one of its subclasses that most closely matches the specified name and value.
	 * @throws SyntaxParseException If there is a syntax error.
	 */
	@Override
	public NameValuePairInterface nameValuePairInstance(String headerName, String headerValue) throws SyntaxParseException {
		NameValuePairInterface result;
		// Names unknown to SipHeaders, and known names without a dedicated class, fall back to a
		// plain SipHeader.
		SipHeaders header = SipHeaders.toEnumerator(headerName);
		if (header != null) {
			switch (header) {
				case CALL_ID:
					result = new SipHeaderCallId(headerValue);
					break;
				case CONTACT:
					result = new SipHeaderContact(headerValue);
					break;
				case CONTENT_LENGTH:
					result = new SipHeaderContentLength(headerValue);
					break;
				case CSEQ:
					result = new SipHeaderCSeq(headerValue);
					break;
				case FROM:
					result = new SipHeaderFrom(headerValue);
					break;
				case MAX_FORWARDS:
					result = new SipHeaderMaxForwards(headerValue);
					break;
				case RECORD_ROUTE:
				case REFERRED_BY:
				case ROUTE:
					// These three share one class, so the enumerator is passed in to keep each
					// header's own name.
					result = new SipUriHeader(header, headerValue);
					break;
				case SESSION_EXPIRES:
					result = new SipHeaderSessionExprires(headerValue);
					break;
				case TO:
					result = new SipHeaderTo(headerValue);
					break;
				case VIA:
					result = new SipHeaderVia(headerValue);
					break;
				default:
					result = new SipHeader(headerName, headerValue);
					break;
			}			
		} else {
			result = new SipHeader(headerName, headerValue);
		}
		
		return result;
	}
	
	/**
	 * @param headerString The String representing the header to identify the most dervice subclass 
	 * to use as an instance for this nameValuePair.
	 * @return The most derived subclass of a NameValuePair based on the headerString
	 * @throws SyntaxParseException If headerString cannot be parsed.
	 */
	@Override
	public NameValuePairInterface nameValuePairInstance(String headerString) throws SyntaxParseException {
		// A generic parse only splits the text into name and value. The typed header is then built
		// from those two parts.
		SipHeader sipHeader = new SipHeader(headerString);
		return nameValuePairInstance(sipHeader.name(), sipHeader.value());
	}
	
	/**
	 * Sets the specified messageByteStream to be a SipMessage.
	 * @param messageByteStream Byte stream to set as a Sip message.
	 * @throws SyntaxParseException If messageByteStream is not a valid Sip message.
	 */
	@Override
	public void setMessage(byte[] messageByteStream) throws SyntaxParseException {
		int bodyOffset = 0;
		
		// Searching for two consecutive CRLFs
		for (int i = 0, arraySize = messageByteStream.length; i < messageByteStream.length && (arraySize - i) >= 4; i++) {
			if (messageByteStream[i] == 0xD && messageByteStream[i + 1] == 0xA &&
					messageByteStream[i + 2] == 0xD && messageByteStream[i + 3] == 0xA) {
				bodyOffset = i;
				break;
			}
		}
		
		// Zero doubles as "not found", so a stream that begins with CRLF CRLF is also rejected.
		if (bodyOffset == 0) {
			throw new SyntaxParseException("Message does not have two consecutive CRLF.");
		}
		
		// Everything before the first CRLF is the start line. The rest, up to the blank line,
		// holds the headers.
		String[] tokens = (new String(messageByteStream, 0, bodyOffset)).split("\\r\\n", 2);
		
		if (tokens.length != 2) {
			throw new SyntaxParseException("Message does not have a Start Line.");
		}
		
		setStartLine(tokens[0]);
		// Headers must be parsed before the body is read, because Content-Length decides how many
		// body bytes to take.
		super.setMessage(tokens[1]);
		
		// With Content-Length absent or zero, no body is set, even if bytes follow the blank line.
		if (contentLength() > 0) {
			// This is the number of bytes left after the 4-byte separator. For example, bodyOffset
			// 200 in a 254-byte stream leaves 50. Fewer bytes than Content-Length is an error, and
			// any bytes beyond it are ignored.
			if (contentLength() > (messageByteStream.length - bodyOffset - 4)) {
				throw new SyntaxParseException("Actual length of the body (" + (messageByteStream.length - bodyOffset - 4) + 
						") is less than specified by Content-Length header (" + contentLength() + ").");
			} else {
				byte[] temp = new byte[contentLength()];
				System.arraycopy(messageByteStream, bodyOffset + 4, temp, 0, contentLength());
				// setBody rewrites Content-Length with the copied length, which equals the parsed
				// value.
				setBody(temp);
			}
		}
	}
	
	public Object applicationData() {
		return _applicationData;
	}
	
	public void setApplicationData(Object appData) {
		_applicationData = appData;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(1000);
		
		result.append(startLine());
		result.append(printDelimeter());
		
		for (String headerName : headerNames()) {
			StringBuilder headerLine = new StringBuilder(100);
			// Headers in multiHeaders get one "Name: value" line per value. All others are joined
			// into a single line; for example, Allow values INVITE and ACK print as "Allow:
			// INVITE,ACK".
			if (!multiHeaders.contains(SipHeaders.toEnumerator(headerName))) {
				headerLine.append(headerName);
				headerLine.append(": ");
			}
			for (String value : pairValues(headerName)) {				
				// headerLine is empty only for multiHeaders, and that emptiness is what selects
				// per-value output.
				if (headerLine.length() > 0) {
					headerLine.append(value);
					headerLine.append(",");					
				} else {
					result.append(headerName);
					result.append(": ");
					result.append(value);
					result.append(printDelimeter());					
				}
			}
			if (headerLine.length() > 0) {				
				// This drops the last character, normally the trailing comma. For a single-line
				// header with no values it drops the space instead, leaving "Name:".
				result.append(headerLine.substring(0, headerLine.length() - 1));
				result.append(printDelimeter());				
			}
		}
		
		// This extra delimiter closes the header block. message() splits the text on its first
		// \r\n\r\n.
		result.append(printDelimeter());
		result.append(bodyAsString());
		
		return result.toString();
	}
}
