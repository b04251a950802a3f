/*
 * Plays a private call placed by a SIP peer into the app. A group call first leaves the app in
 * GC_IDLE. The peer then invites, the app answers with G.729, and the peer acknowledges late. The
 * peer streams 30 tone packets and ends the call with BYE, after which the app is IDLE and exactly
 * those packets' samples were played.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class PrivateCallInTest {

	/**
	 * The ACK comes 200 ms after the 200 OK, as over a slow link: the call still stands. The peer's
	 * 50 ms packets (five G.729 frames each) are played whole. The caller asks to refresh the
	 * session itself.
	 */
	@Test
	public void peersCallIsAnsweredPlayedAndEndedByItsBye() throws Exception {
		GroupReceiveTest.listen();
		SipPeer peer = new SipPeer(4080);
		AppHost.startEnabled();
		GroupPeer group = new GroupPeer("239.192.2.2", 5000);
		GroupReceiveTest.talk(group, 2);
		group.close();
		AppHost.waitForState(TEState.GC_IDLE);

		peer.invite(peer.sdp("sendonly"), "Session-Expires: 1800;refresher=uas");
		String ok = peer.expect("SIP/2.0 200", 3000);
		// The refresher that the caller named is kept in the answer.
		assertTrue(SipPeer.header(ok, "Session-Expires").contains("refresher=uas"));
		String answer = SipPeer.body(ok);
		assertTrue(answer.contains("c=IN IP4 127.0.0.1"));
		assertTrue(answer.contains("a=rtpmap:18 G729/8000"));
		Thread.sleep(200);
		peer.request("ACK", ok, true, null);

		AppHost.waitForState(TEState.PC_RECEIVING);
		// Counts the samples played before the call's media, so that the final count covers only
		// this call.
		final int before = GroupReceiveTest.samples().length;
		peer.sendTone(answer, 30);
		assertEquals(TEState.PC_RECEIVING, TEState.getCurrentState());
		short[] played = GroupReceiveTest.samples();
		assertTrue(played.length > 800);
		short[] last = new short[800];
		System.arraycopy(played, played.length - 800, last, 0, 800);
		// The last 800 samples are two packets' worth at 400 samples each, and most of them must
		// be the tone.
		assertTrue(GroupPeer.toneShare(last) > 0.8);

		peer.request("BYE", ok, true, null);
		peer.expect("SIP/2.0 200", 3000);
		AppHost.waitForState(TEState.IDLE);
		peer.close();
		// 30 packets of 400 samples each (50 ms at 8000 samples a second) make 12000 samples, so
		// any lost or extra audio changes the count.
		assertEquals(30 * 400, GroupReceiveTest.samples().length - before);
	}
}
