/*
 * Checks that sipLocalPort moves the agent's SIP listener: a peer on port 4090 invites and gets a
 * response whose To names that port.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipPortTest {

	@Test
	public void agentListensOnTheConfiguredSipLocalPort() throws Exception {
		SipPeer peer = new SipPeer(4090);
		AppHost.startEnabled("sipLocalPort", "4090");
		peer.invite(peer.sdp("sendonly"));
		// Idle, the agent answers busy: on the port configured.
		String answer = peer.expect("SIP/2.0 ", 3000);
		assertTrue(answer.contains("To: <sip:app@127.0.0.1:4090>"));
		peer.close();
	}
}
