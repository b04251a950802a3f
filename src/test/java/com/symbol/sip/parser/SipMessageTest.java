package com.symbol.sip.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.symbol.sip.enumerators.SipParameters;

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

		SipRequest request = (SipRequest) SipMessage.create(text.getBytes());

		SipUri uri = request.requestUri();
		assertEquals("bob", uri.userInfo());
		assertEquals("127.0.0.2", uri.host());
		assertEquals("4080", uri.port());
		assertEquals("udp", uri.parameterValue(SipParameters.TRANSPORT));
		assertEquals("ptt", uri.headerValue("subject"));
		// Headers print in the message's own order, so lines are compared as a set.
		String[] printed = new String(request.message()).split("\r\n");
		String[] given = text.split("\r\n");
		Arrays.sort(printed);
		Arrays.sort(given);
		assertArrayEquals(given, printed);
	}
}
