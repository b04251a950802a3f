/*
 * Checks the call records CSV. A sent and a received group call each add a row with profile, type,
 * direction, source, port and packet count. A received call that is muted and then unmuted part
 * way through adds three more rows.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsTest {

	static File records() {
		// The file name carries the MAC set by AppHost.setWifi, with each ':' turned into '_'.
		return new File(Environment.getExternalStorageDirectory(), "ptt/robolectric_00_11_22_33_44_55_PTT_cdr.csv");
	}

	static List<String> rows(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** Holds the screen's group call button for the given time, then waits for IDLE. */
	static void talk(TEActivity activity, long ms) throws Exception {
		// Waiting for GC_SENDING makes sure the call has started before the hold time is counted.
		View gc = activity.findViewById(R.id.buttonGC);
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		Thread.sleep(ms);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
		AppHost.waitForState(TEState.IDLE);
	}

	@Test
	public void groupCallsSentAndReceivedAreRecorded() throws Exception {
		AppHost.toneMic();
		// The peer uses the group port that the ipBasePort setting below gives the app.
		final GroupPeer peer = new GroupPeer("239.192.2.2", 6450);
		final TEActivity activity = AppHost.startEnabled("enableCDR", "true", "channel:1:cdr", "true", "ipBasePort", "6450",
				"callKeyConfiguration", "0", "gcHangTimer", "1000", "allowMuteFromUI", "true");

		talk(activity, 800);
		GroupReceiveTest.talk(peer, 4);
		AppHost.waitForState(TEState.IDLE);

		List<String> rows = rows(records());
		assertTrue(rows.get(0).startsWith("Call ID, Profile Id, Call Type, Call Direction, Source, Destination"));
		assertEquals(3, rows.size());
		// Columns by index: 1 profile, 2 call type, 3 direction, 4 source, 6 port, 9 packet count.
		String[] sent = rows.get(1).split(",");
		assertEquals("1", sent[1]);
		assertEquals("GroupCall", sent[2]);
		assertEquals("Transmit", sent[3]);
		assertEquals("6450", sent[6]);
		assertTrue(Integer.parseInt(sent[9]) >= 3);
		String[] received = rows.get(2).split(",");
		assertEquals("GroupCall", received[2]);
		assertEquals("Receive", received[3]);
		assertEquals("127.0.0.2", received[4]);
		assertEquals("6450", received[6]);
		assertTrue(Integer.parseInt(received[9]) >= 3);

		// Muted and unmuted while a call comes in: its rows count each segment's own packets, so
		// together no more than the peer sent.
		Thread talker = new Thread() {
			public void run() {
				try {
					GroupReceiveTest.talk(peer, 25);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// The peer talks on its own thread so the menu can be clicked while the call comes in.
		// Mute goes on after about a second and off a second later.
		talker.start();
		for (final boolean muted : new boolean[] { true, false }) {
			Thread.sleep(1000);
			shadowOf(activity).clickMenuItem(R.id.action_mute);
			// Waits for each toggle to take effect before the next sleep, so the two clicks are
			// not merged.
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return TEStateMachine.isClientMuted() == muted;
				}
			}, 5000);
		}
		talker.join();
		AppHost.waitForState(TEState.IDLE);
		peer.close();
		rows = rows(records());
		// The three earlier rows plus three for the muted call's segments.
		assertEquals(6, rows.size());
		int packets = 0;
		for (String row : rows.subList(3, 6)) {
			packets += Integer.parseInt(row.split(",")[9]);
		}
		assertTrue(packets > 15 && packets <= 27);
	}
}
