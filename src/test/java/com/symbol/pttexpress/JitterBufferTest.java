/*
 * Sends the same eight-packet tone spurt three times: clean, with packet 3 lost, and with packet 3
 * arriving after packet 4. Each spurt must play exactly as many samples as the clean one. Sequence
 * numbers start at 1, 101 and 201 so each spurt is distinct.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class JitterBufferTest {

	/**
	 * A lost packet is made up from the previous frame that the next one carries, and a late one
	 * is put back in its place: both spurts play as much as one with nothing lost.
	 */
	@Test
	public void jitterBufferRecoversALostPacketAndReordersALateOne() throws Exception {
		GroupReceiveTest.listen();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		AppHost.startEnabled("gcHangTimer", "1000");
		// coded[0] is zeros, so packet 1 carries no previous frame.
		byte[][] coded = new byte[9][];
		coded[0] = new byte[200];
		for (int i = 1; i <= 8; i++) {
			coded[i] = GroupPeer.encodeTone(i * 1600L);
		}

		GroupReceiveTest.talk(peer, 1, coded, new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		AppHost.waitForState(TEState.IDLE);
		int whole = GroupReceiveTest.samples().length;
		GroupReceiveTest.talk(peer, 101, coded, new int[] { 1, 2, 0, 4, 5, 6, 7, 8 });
		AppHost.waitForState(TEState.IDLE);
		// Played samples accumulate in GroupReceiveTest.played, so the counts of earlier spurts
		// are subtracted.
		int withLoss = GroupReceiveTest.samples().length - whole;
		GroupReceiveTest.talk(peer, 201, coded, new int[] { 1, 2, 4, 3, 5, 6, 7, 8 });
		AppHost.waitForState(TEState.IDLE);
		int withLate = GroupReceiveTest.samples().length - whole - withLoss;
		peer.close();

		assertTrue(whole > 0);
		assertEquals(whole, withLoss);
		assertEquals(whole, withLate);
	}
}
