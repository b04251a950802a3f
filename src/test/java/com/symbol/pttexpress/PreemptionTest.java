/*
 * Checks that a group call the app is sending stops when another sender on the same group claims
 * the floor. The app starts talking from the on-screen button and a GroupPeer hears its packets.
 * The peer then sends from its own address, after which the app goes to GC_IDLE and falls silent
 * even though the button stays pressed.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class PreemptionTest {

	@Test
	public void peerWithAHigherAddressEndsTheAppsSend() throws Exception {
		AppHost.toneMic();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0");
		View gc = activity.findViewById(R.id.buttonGC);
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		assertTrue(peer.receive(500).size() > 0);

		// The packet is sent from the peer's own address, which the test's name says is higher
		// than the app's.
		peer.send("127.0.0.2", GroupPeer.tePacket(1, new byte[200], GroupPeer.encodeTone(0), false));

		AppHost.waitForState(TEState.GC_IDLE);
		assertTrue(TEStateMachine.getInstance().isGroupCallButtonPressed());
		// The app has stopped talking while its button is still held.
		peer.receive(300);
		// The first receive drains packets already in flight, so only the later 600 ms window has
		// to be empty.
		assertEquals(0, peer.receive(600).size());
		peer.close();
	}
}
