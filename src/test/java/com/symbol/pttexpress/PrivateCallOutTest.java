/*
 * Drives a private call from the app to the last group talker. After the peer's group call,
 * pressing the PC button makes the app send a sendonly INVITE, which the SIP peer answers, and RTP
 * then reaches the peer. Releasing the button sends a re-INVITE that marks the media inactive.
 * Once the hang time has passed, the app hangs up with BYE.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class PrivateCallOutTest {

	@Test
	public void replyToTheLastTalkerIsAPrivateCallThatHangsUpAfterTheHangTime() throws Exception {
		AppHost.toneMic();
		GroupPeer group = new GroupPeer("239.192.2.2", 5000);
		SipPeer peer = new SipPeer(4080);
		// A pcHangTimer of 1000 ms keeps the BYE well inside the 5000 ms that the test waits for
		// it.
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0", "pcHangTimer", "1000");
		GroupReceiveTest.talk(group, 3);
		AppHost.waitForState(TEState.GC_IDLE);
		View pc = activity.findViewById(R.id.buttonPC);

		GroupCallTest.touch(pc, MotionEvent.ACTION_DOWN);
		String invite = peer.expect("INVITE sip:", 5000);
		assertTrue(SipPeer.body(invite).contains("a=sendonly"));
		peer.respond(invite, 200, "OK", peer.sdp("recvonly"));
		peer.expect("ACK ", 3000);
		AppHost.waitForState(TEState.PC_SENDING);
		List<byte[]> media = peer.media(600);
		assertTrue(media.size() > 3);

		GroupCallTest.touch(pc, MotionEvent.ACTION_UP);
		String reinvite = peer.expect("INVITE sip:", 3000);
		assertTrue(SipPeer.body(reinvite).contains("a=inactive"));
		peer.respond(reinvite, 200, "OK", peer.sdp("inactive"));
		peer.expect("ACK ", 3000);
		String bye = peer.expect("BYE ", 5000);
		peer.respond(bye, 200, "OK", null);
		group.close();
		peer.close();
	}
}
