/*
 * Checks that a double press of L2 within oneKeyTimerDelay starts a private call to the last group
 * talker. A SipPeer on port 4080 must receive an INVITE offering send-only audio, and the group
 * call must not be sending.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class KeyDoublePressTest {

	/**
	 * pcKey L2-Double: a second press within the window (oneKeyTimerDelay, here 1000 ms, the second
	 * press at about 830 ms) is a private call to the last talker, not a group call.
	 */
	@Test
	public void doublePressCallsTheLastTalkerPrivately() throws Exception {
		AppHost.toneMic();
		SipPeer peer = new SipPeer(4080);
		GroupPeer group = new GroupPeer("239.192.2.2", 5000);
		AppHost.startEnabled("oneKeyTimerDelay", "1000");
		GroupReceiveTest.talk(group, 2);
		group.close();
		AppHost.waitForState(TEState.GC_IDLE);

		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_DOWN);
		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_UP);
		// 700 ms plus the key broadcasts puts the second press inside the 1000 ms window.
		Thread.sleep(700);
		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_DOWN);

		String invite = peer.expect("INVITE sip:", 3000);
		assertTrue(invite.contains("a=sendonly"));
		assertTrue(TEState.getCurrentState() != TEState.GC_SENDING);
		peer.close();
	}
}
