/*
 * Models a SIP request: the method and Request-URI that make up its start line, plus constructors
 * for new, parsed, copied and follow-up requests, and a factory for responses to it. Headers and
 * body live in SipMessage. Each building constructor sets the method and URI, then appends To,
 * CSeq, Max-Forwards, Content-Length, Call-ID and the stack's User-Agent, and then sets From.
 * response() copies this request's identifying headers into a new SipResponse and decides on
 * Record-Route and the to-tag.
 */
package com.symbol.sip.parser;

import com.symbol.sip.SipStack;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderContact;
import com.symbol.sip.parser.headers.SipHeaderContentLength;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderMaxForwards;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.wsm.android.tools.Log;

import java.util.ArrayList;

public class SipRequest extends SipMessage {

	private SipMethods _method;
	private SipUri _requestUri;

	public SipRequest(SipMethods methodId, SipUri requestUri, SipUriHeader headerFrom) {
		super();
		setMethod(methodId);
		setRequestUri(requestUri);
		appendHeader(new SipHeaderTo(requestUri));
		appendHeader(new SipHeaderCSeq(methodId));
		appendHeader(new SipHeaderMaxForwards());
		appendHeader(new SipHeaderContentLength());
		appendHeader(new SipHeaderCallId());
		appendHeader(SipStack.instance().headerUserAgent());
		setHeader(headerFrom);
	}

	public SipRequest(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}

	/**
	 * Copies by rendering the source's start line and parsing it back, then appending its headers
	 * and body; any failure is logged and leaves a partly copied request.
	 */
	public SipRequest(SipRequest sipRequest) {
		try {
			setStartLine(sipRequest.startLine());
			appendHeaders(sipRequest.allHeaders());
			setBody(sipRequest.body());
		}
		catch (Exception ex) {
			Log.sip.pe(ex);
		}
	}

	/**
	 * Adds one Route header per URI in list order, each written as <uri>; a null or empty list
	 * adds nothing, and on an exception the routes already appended stay.
	 */
	public void appendRoutes(ArrayList<SipUri> routeSet) {
		try {
			if ((routeSet != null) && (routeSet.size() > 0)) {
				for (SipUri route : routeSet) {
					appendHeader(SipHeaders.ROUTE, "<" + route + ">");
				}
			}
		}
		catch (Exception ex) {
			Log.sip.pe(ex);
		}
	}

	public void setMethod(SipMethods method) {
		_method = method;
	}

	public SipUri requestUri() {
		return _requestUri;
	}

	public void setRequestUri(SipUri requestUri) {
		_requestUri = requestUri;
	}

	public SipResponse response(Integer statusCode, String reasonPhrase) {
		SipResponse result = new SipResponse(statusCode, reasonPhrase);
		result.appendHeader(headerFrom());
		result.appendHeader(headerTo());
		result.appendHeader(headerCallId());
		result.appendHeader(headerCSeq());
		result.appendHeader(headerSessionExprires());
		result.appendHeader(new SipHeaderContentLength());
		result.appendHeaders(headers(SipHeaders.VIA));
		result.appendHeader(SipStack.instance().headerServer());
		
		// Echo the request's route as a Record-Route header in the response
		if (hasHeader(SipHeaders.ROUTE)) {
			SipUriHeader uriHeader = headerRoute();
			if (uriHeader != null) {
				result.appendHeader(new SipUriHeader(SipHeaders.RECORD_ROUTE, uriHeader.uri()));
			}
		}
		// Existing Record-Route headers are appended after the one derived from Route.
		if (hasHeader(SipHeaders.RECORD_ROUTE)) {
			result.appendHeaders(headers(SipHeaders.RECORD_ROUTE));
		}

		// Forcing the response to have a to-tag (with some caveats)
		// (1) never provide a to-tag in a provisional response
		// (2) prevent multiple to-tags if one already exists
		if ((statusCode >= 200) && (toTag() == null)) {
			// toTag() is read from this request, not from result: response(180) never gets a tag,
			// and response(200) gets a fresh SipMessage.uniqueValue() only when the request has
			// none.
			result.setToTag(SipMessage.uniqueValue());
		}
		return result;
	}

	/**
	 * The phrase comes from SipResponse.reasonPhrase, so 486 gives "Busy Here" and an unlisted
	 * code gives an empty phrase.
	 */
	public SipResponse response(int statusCode) {
		return response(statusCode, SipResponse.reasonPhrase(statusCode));
	}

	/**
	 * Builds a follow-up request aimed at the final response's Contact URI and reuses the original
	 * From; if either is missing, none of the steps below run and nothing is set.
	 */
	public SipRequest(SipMethods methodId, SipResponse finalResponse, SipRequest originalRequest) {
		SipHeaderContact final_contact = finalResponse.headerContact();
		SipHeaderFrom original_from = originalRequest.headerFrom();
		if ((final_contact != null) && (original_from != null)) {
			setMethod(methodId);
			setRequestUri(final_contact.uri());
			appendHeader(new SipHeaderTo(final_contact.uri()));
			appendHeader(new SipHeaderCSeq(methodId));
			appendHeader(new SipHeaderMaxForwards());
			appendHeader(new SipHeaderContentLength());
			appendHeader(new SipHeaderCallId());
			appendHeader(SipStack.instance().headerUserAgent());
			setHeader(original_from);
		}
	}

	/**
	 * Reuses the given request's Request-URI and From; if either is null, nothing below is set.
	 */
	public SipRequest(SipMethods methodId, SipRequest request) {
		SipUri req_uri = request.requestUri();
		SipHeaderFrom from = request.headerFrom();
		if ((req_uri != null) && (from != null)) {
			setMethod(methodId);
			setRequestUri(req_uri);
			appendHeader(new SipHeaderTo(req_uri));
			appendHeader(new SipHeaderCSeq(methodId));
			appendHeader(new SipHeaderMaxForwards());
			appendHeader(new SipHeaderContentLength());
			appendHeader(new SipHeaderCallId());
			appendHeader(SipStack.instance().headerUserAgent());
			setHeader(from);
		}
	}

	@Override
	public boolean isRequest() {
		return true;
	}

	@Override
	public SipMethods method() {
		return _method;
	}

	@Override
	public String startLine() {
		return methodName() + " " + requestUri() + " SIP/2.0";
	}

	@Override
	public void setStartLine(String startLineString) throws SyntaxParseException {
		// The limit of 3 keeps "INVITE sip:bob@host SIP/2.0" to three tokens; only the method and
		// URI are stored, and a line with fewer tokens is rejected.
		String[] tokens = startLineString.split("\\s", 3);
		if (tokens.length != 3) {
			throw new SyntaxParseException("Start Line is not a Request Line");
		}
		else {
			setMethod(SipMethods.valueOf(tokens[0]));
			setRequestUri(new SipUri(tokens[1]));
		}
	}

}
