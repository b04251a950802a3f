package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

	/**
	 * Sends a touch at (1, 1) with no meta state, using the same uptime as both the down time and
	 * the event time.
	 */
	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void heldButtonSendsTheMicToTheChannelGroup() throws Exception {
		AppHost.toneMic();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0");
		View gc = activity.findViewById(R.id.buttonGC);

		touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		// Collects the packets sent during 1200 ms while the button is held.
		List<byte[]> talk = peer.receive(1200);
		touch(gc, MotionEvent.ACTION_UP);
		AppHost.waitForState(TEState.GC_IDLE);
		List<byte[]> end = peer.receive(600);
		peer.close();

		assertTrue(talk.size() >= 4);
		byte[] first = talk.get(0);
		assertEquals(220, first.length);
		assertEquals(0x90, first[0] & 0xFF);
		assertEquals(18, first[1]);
		assertEquals(1, first[16]);
		for (int i = 1; i < talk.size(); i++) {
			byte[] p = talk.get(i);
			assertEquals(425, p.length);
			assertEquals(121, p[1]);
			assertEquals(seq(talk.get(i - 1)) + 1, seq(p));
			// The previous frame rides again in front of the current one.
			assertEquals(new String(talk.get(i - 1), i == 1 ? 20 : 225, 200, "ISO-8859-1"), new String(p, 24, 200, "ISO-8859-1"));
		}
		// Decoded in order, the last packet's frames are the mic's tone.
		GroupPeer.decode(first, 20, 200);
		short[] heard = null;
		// Only the last packet's samples are kept in heard for the tone check.
		for (int i = 1; i < talk.size(); i++) {
			heard = GroupPeer.decode(talk.get(i), 225, 200);
		}
		assertTrue(GroupPeer.toneShare(heard) > 0.8);

		// A packet whose byte 16 is 0 marks the end of transmission. Exactly two such packets are
		// expected after release.
		int endPackets = 0;
		for (byte[] p : end) {
			if (p[16] == 0) {
				endPackets++;
			}
		}
		assertEquals(2, endPackets);
	}

	/**
	 * The sequence number is read big-endian from bytes 2 and 3; bytes 0x01 and 0x02 give 258.
	 */
	static int seq(byte[] p) {
		return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
	}
}
