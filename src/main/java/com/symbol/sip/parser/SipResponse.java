/*
 * Models a SIP response: the status code and reason phrase that form its status line, plus a
 * static table mapping known codes to their standard phrases. Setting a code, by number or by
 * text, also replaces the phrase with the one from that table. For that reason setStartLine sets
 * the code first and the parsed phrase second. The constructor taking bytes hands them to
 * SipMessage.
 */
package com.symbol.sip.parser;

import com.symbol.sip.generic.exceptions.SyntaxParseException;

public class SipResponse extends SipMessage {
	private int _statusCode;
	private String _reasonPhrase;

	/**
	 * Returns the phrase for a listed code and an empty string for any other code, e.g. 486 gives
	 * "Busy Here" and 299 gives "".
	 */
	public static String reasonPhrase(int statusCode) {
		String s;
		switch (statusCode) {
			case 100:
				s = "Trying";
				break;
			case 180:
				s = "Ringing";
				break;
			case 181:
				s = "Call Is Being Forwarded";
				break;
			case 182:
				s = "Queued";
				break;
			case 183:
				s = "Session Progress";
				break;
			case 199:
				s = "Early Dialog Terminated";
				break;
			case 200:
				s = "OK";
				break;
			case 202:
				s = "Accepted";
				break;
			case 204:
				s = "No Notification";
				break;
			case 300:
				s = "Multiple Choices";
				break;
			case 301:
				s = "Moved Permanently";
				break;
			case 302:
				s = "Moved Temporarily";
				break;
			case 305:
				s = "Use Proxy";
				break;
			case 380:
				s = "Alternative Service";
				break;
			case 400:
				s = "Bad Request";
				break;
			case 401:
				s = "Unauthorized";
				break;
			case 402:
				s = "Payment Required";
				break;
			case 403:
				s = "Forbidden";
				break;
			case 404:
				s = "Not Found";
				break;
			case 405:
				s = "Method Not Allowed";
				break;
			case 406:
				s = "Not Acceptable";
				break;
			case 407:
				s = "Proxy Authentication Required";
				break;
			case 408:
				s = "Request Timeout";
				break;
			case 410:
				s = "Gone";
				break;
			case 412:
				s = "Conditional Request Failed";
				break;
			case 413:
				s = "Request Entity Too Large";
				break;
			case 414:
				s = "Request-URI Too Long";
				break;
			case 415:
				s = "Unsupported Media Type";
				break;
			case 416:
				s = "Unsupported URI Scheme";
				break;
			case 417:
				s = "Unknown Resource-Priority";
				break;
			case 420:
				s = "Bad Extension";
				break;
			case 421:
				s = "Extension Required";
				break;
			case 422:
				s = "Session Interval Too Small";
				break;
			case 423:
				s = "Interval Too Brief";
				break;
			case 428:
				s = "Use Identity Header";
				break;
			case 429:
				s = "Provide Referrer Identity";
				break;
			case 430:
				s = "Flow Failed";
				break;
			case 433:
				s = "Anonymity Disallowed";
				break;
			case 436:
				s = "Bad Identity-Info";
				break;
			case 437:
				s = "Unsupported Certificate";
				break;
			case 438:
				s = "Invalid Identity Header";
				break;
			case 439:
				s = "First Hop Lacks Outbound Support";
				break;
			case 440:
				s = "Max-Breadth Exceeded";
				break;
			case 469:
				s = "Bad Info Package";
				break;
			case 470:
				s = "Consent Needed";
				break;
			case 480:
				s = "Temporarily Unavailable";
				break;
			case 481:
				s = "Call/Transaction Does Not Exist";
				break;
			case 482:
				s = "Loop Detected";
				break;
			case 483:
				s = "Too Many Hops";
				break;
			case 484:
				s = "Address Incomplete";
				break;
			case 485:
				s = "Ambiguous";
				break;
			case 486:
				s = "Busy Here";
				break;
			case 487:
				s = "Request Terminated";
				break;
			case 488:
				s = "Not Acceptable Here";
				break;
			case 489:
				s = "Bad Event";
				break;
			case 491:
				s = "Request Pending";
				break;
			case 493:
				s = "Undecipherable";
				break;
			case 494:
				s = "Security Agreement Required";
				break;
			case 500:
				s = "Server Internal Error";
				break;
			case 501:
				s = "Not Implemented";
				break;
			case 502:
				s = "Bad Gateway";
				break;
			case 503:
				s = "Service Unavailable";
				break;
			case 504:
				s = "Server Time-out";
				break;
			case 505:
				s = "Version Not Supported";
				break;
			case 513:
				s = "Message Too Large";
				break;
			case 580:
				s = "Precondition Failure";
				break;
			case 600:
				s = "Busy Everywhere";
				break;
			case 603:
				s = "Decline";
				break;
			case 604:
				s = "Does Not Exist Anywhere";
				break;
			case 606:
				s = "Not Acceptable";
				break;
			// For an unlisted code, startLine() then ends in a trailing space, as in "SIP/2.0 299
			// ".
			default:
				s = "";
		}
		return s;
	}

	/**
	 * Stores the phrase as given without consulting the table, so a caller may pass a custom
	 * phrase.
	 */
	public SipResponse(int statusCode, String reasonPhrase) {
		super();
		_statusCode = statusCode;
		_reasonPhrase = reasonPhrase;
	}

	public SipResponse(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}

	public String reasonPhrase() {
		return _reasonPhrase;
	}

	public void setReasonPhrase(String newValue) {
		_reasonPhrase = newValue;
	}

	public int statusCode() {
		return _statusCode;
	}

	/**
	 * Any earlier phrase is overwritten: setStatusCode(404) leaves "Not Found" even if a custom
	 * phrase was set before.
	 */
	public void setStatusCode(int newValue) {
		_statusCode = newValue;
		setReasonPhrase(reasonPhrase(newValue));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text such as "abc", and it is
	 * not turned into a SyntaxParseException.
	 */
	public void setStatusCode(String newValue) {
		setStatusCode(Integer.parseInt(newValue));
	}

	@Override
	public String startLine() {
		// Example: code 200 with phrase OK renders "SIP/2.0 200 OK".
		return "SIP/2.0 " + _statusCode + " " + _reasonPhrase;
	}

	@Override
	public void setStartLine(String startLineString) throws SyntaxParseException {
		// With a limit of 3 the phrase keeps its inner spaces: "SIP/2.0 486 Busy Here" splits into
		// "SIP/2.0", "486" and "Busy Here"; the version token is not checked.
		String[] tokens = startLineString.split("\\s", 3);
		if (tokens.length != 3) {
			throw new SyntaxParseException("Start Line is not a Status Line");
		}
		else {
			setStatusCode(tokens[1]);
			// Must come after setStatusCode, which replaces the phrase from the table; this order
			// keeps the phrase the message actually carried.
			setReasonPhrase(tokens[2]);
		}
	}
}
