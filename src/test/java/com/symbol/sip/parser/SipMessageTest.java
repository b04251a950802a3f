/*
 * Parses SIP text into SipMessage objects and prints them back out. It also checks the header and
 * URI helpers that read those objects. Raw bytes go to SipMessage.create, and the returned request
 * is queried through its typed accessors. Via headers and SipUri are also built on their own to
 * check parsing, refusal of unsupported transports, case-insensitive host comparison and adding
 * headers.
 */
package com.symbol.sip.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.enumerators.SipParameters;
import com.symbol.sip.generic.HeaderField;
import com.symbol.sip.generic.NameValuePair;
import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.wsm.android.transport.NetProtocols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipMessageTest {

	@Test
	public void requestIsParsedAndPrintedBackUnchanged() throws Exception {
		String text = "INVITE sip:bob@127.0.0.2:4080;transport=udp?subject=ptt SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:4080;branch=z9hG4bK1\r\n"
				+ "From: <sip:alice@127.0.0.1:4080>;tag=a1\r\n"
				+ "To: <sip:bob@127.0.0.2:4080>\r\n"
				+ "Call-ID: c1@127.0.0.1\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "Contact: <sip:alice@127.0.0.1:4080;transport=udp>\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "Content-Length: 0\r\n\r\n";

		// A message whose first line is a request line is expected to come back as a SipRequest;
		// any other type makes the cast fail.
		SipRequest request = (SipRequest) SipMessage.create(text.getBytes());

		SipUri uri = request.requestUri();
		assertEquals("bob", uri.userInfo());
		assertEquals("127.0.0.2", uri.host());
		assertEquals("4080", uri.port());
		// The URI parameters follow ';' and its headers follow '?', so "transport=udp" and
		// "subject=ptt" are read from different parts of the same URI.
		assertEquals("udp", uri.parameterValue(SipParameters.TRANSPORT));
		assertEquals("ptt", uri.headerValue("subject"));
		// Headers print in the message's own order, so lines are compared as a set.
		String[] printed = new String(request.message()).split("\r\n");
		String[] given = text.split("\r\n");
		Arrays.sort(printed);
		Arrays.sort(given);
		// After sorting, every header line must match byte for byte, including the blank line that
		// ends the headers.
		assertArrayEquals(given, printed);
	}

	/** Header values as peers write them: quoted commas, folded lines, unknown methods, URIs. */
	@Test
	public void headerValuesAreSplitWhereSipSplitsThem() throws Exception {
		String text = "INVITE sip:bob@127.0.0.2:4080 SIP/2.0\r\n"
				+ "Via: SIP/2.0/udp 127.0.0.1:4080;branch=z9hG4bK1\r\n"
				+ "From: \"Doe, John\" <sip:alice@127.0.0.1:4080>;tag=a1\r\n"
				+ "To: <sip:bob@127.0.0.2:4080>\r\n"
				+ "Call-ID: c1@127.0.0.1\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "Subject: private\r\n call\r\n"
				+ "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n"
				+ "Content-Length: 0\r\n\r\n";

		SipRequest request = (SipRequest) SipMessage.create(text.getBytes());

		// The comma inside the quotes must not split the From header, and the display name keeps
		// its quotes.
		assertEquals("\"Doe, John\"", request.headerFrom().displayName());
		assertEquals("a1", request.fromTag());
		assertEquals("private call", request.headerValue(SipHeaders.SUBJECT));
		// The Allow header lists OPTIONS, but the expected list holds only these four methods.
		assertEquals(Arrays.asList(SipMethods.INVITE, SipMethods.ACK, SipMethods.CANCEL, SipMethods.BYE), request.allow());
		assertEquals(NetProtocols.UDP, request.headerVia().protocol());

		HeaderField replyTo = new HeaderField("Reply-To", "<sip:carol@127.0.0.3;transport=udp>;x=1");
		// The core value stops at the closing '>', so the ';transport=udp' inside the URI is not
		// read as a header parameter, while ';x=1' outside it is.
		assertEquals("<sip:carol@127.0.0.3;transport=udp>", replyTo.coreValue());
		assertEquals("1", replyTo.parameterValueInHeaderField("x"));

		request.insertHeader("Organization: ptt");
		assertEquals("ptt", request.headerValue(SipHeaders.ORGANIZATION));
	}

	@Test
	public void viaSentByAndTransportAreParsedOrRefused() throws Exception {
		// The IPv6 host keeps its brackets, so the port is found after the colon that follows ']'
		// and not at the first colon.
		SipHeaderVia via = new SipHeaderVia("SIP/2.0/UDP [::1]:5070;branch=z9hG4bK1");
		assertEquals("[::1]", via.host());
		assertEquals(5070, via.port());
		try {
			// SCTP must be refused with SyntaxParseException; any other outcome reaches fail().
			new SipHeaderVia("SIP/2.0/SCTP 127.0.0.1:4080;branch=z9hG4bK1");
			fail("a transport the stack does not have was taken");
		} catch (SyntaxParseException e) {
		}
	}

	@Test
	public void urisGiveTheirHostPortAndTransport() throws Exception {
		SipUri v6 = new SipUri("sip:bob@[::1]:5070");
		assertEquals("[::1]", v6.host());
		assertEquals("5070", v6.port());
		// A sips: URI with no transport parameter is expected to give TLS.
		assertEquals(NetProtocols.TLS, new SipUri("sips:bob@127.0.0.2:5070").transport());
		// An unsupported transport parameter does not throw here: the URI is expected to report
		// UDP.
		assertEquals(NetProtocols.UDP, new SipUri("sip:bob@127.0.0.2;transport=sctp").transport());

		SipUri lower = new SipUri("sip:bob@host.example");
		SipUri upper = new SipUri("sip:bob@HOST.example");
		assertTrue(lower.equals(upper));
		// Hosts that differ only in case must be equal, and equal objects must have equal hash
		// codes.
		assertEquals(lower.hashCode(), upper.hashCode());

		SipUri built = new SipUri("bob", "127.0.0.2", "4080");
		built.addHeader(new NameValuePair("subject", "ptt"));
		assertEquals("ptt", built.headerValue("subject"));
	}
}
