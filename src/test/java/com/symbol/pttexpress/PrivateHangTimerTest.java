/*
 * Checks that when an incoming private call is put on hold, the BYE comes from the hang timer the
 * agent read when it started. The peer calls, the app answers, and then the peer re-INVITEs with
 * inactive media. The time from that ACK to the app's BYE must fall between about 2 and 5 seconds.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class PrivateHangTimerTest {

	/**
	 * The agent reads pcHangTimer when it starts, the screen's own hang timer when it is armed:
	 * with the value raised in between, only the agent's timer can end the call within the time.
	 */
	@Test
	public void afterThePeerReleasesTheFloorTheAgentsHangTimerSendsBye() throws Exception {
		SipPeer peer = new SipPeer(4080);
		GroupPeer group = new GroupPeer("239.192.2.2", 5000);
		AppHost.startEnabled("pcHangTimer", "2000");
		// The value is raised only after start. A BYE near 10 s would miss the 5000 ms wait, so a
		// BYE that arrives in time shows the 2000 ms value was used.
		WPhone.getProfile().setParam(ApplicationConfigs.pcHangTimer, "10000");
		GroupReceiveTest.talk(group, 2);
		group.close();
		AppHost.waitForState(TEState.GC_IDLE);
		peer.invite(peer.sdp("sendonly"));
		String ok = peer.expect("SIP/2.0 200", 3000);
		peer.request("ACK", ok, true, null);
		AppHost.waitForState(TEState.PC_RECEIVING);

		peer.request("INVITE", ok, true, peer.sdp("inactive"));
		String held = peer.expect("SIP/2.0 200", 3000);
		peer.request("ACK", held, true, null);
		long released = System.currentTimeMillis();
		AppHost.waitForState(TEState.PC_IDLE);

		String bye = peer.expect("BYE ", 5000);
		long hung = System.currentTimeMillis() - released;
		assertTrue(hung >= 1900 && hung < 5000);
		peer.respond(bye, 200, "OK", null);
		peer.close();
	}
}
