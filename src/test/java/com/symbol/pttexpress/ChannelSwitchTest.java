/*
 * Checks switching channels from the talk-group grid. A tap moves to another channel, and the
 * alternative-channel timer brings Home back, either on its own or when a call longer than the
 * timer ends. The static helpers tap, onChannel and notificationLine are reused by other tests;
 * ExternalRequestTest, for one, waits with onChannel.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class ChannelSwitchTest {

	/**
	 * Clicks the grid cell at this position. Position 1 is the second cell, which the test expects
	 * to be channel 2. Settling afterwards lets the click's effects run before the caller checks
	 * any state.
	 */
	static void tap(TEActivity activity, int position) throws Exception {
		GridView grid = (GridView) activity.findViewById(R.id.TalkGroupList);
		grid.performItemClick(null, position, position);
		AppHost.settle();
	}

	/**
	 * A condition for AppHost.waitFor. The null check comes first because there may not be a
	 * current channel yet.
	 */
	static Callable<Boolean> onChannel(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TEStateMachine.getCurrentChannel() != null && TEStateMachine.getCurrentChannel().getId() == id;
			}
		};
	}

	/**
	 * Reads the second text line of the first posted notification, for example "Active on channel
	 * 2 - Channel 2". It throws if no notification has been posted or if it has fewer than two
	 * lines.
	 */
	static String notificationLine() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		return note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString();
	}

	/**
	 * A tap moves to the channel; after alternativeChannelSwitchTimer the Home channel is back. A
	 * call that outlasts the timer brings Home back at its end, as the active home too.
	 */
	@Test
	public void tapSwitchesTheChannelAndTheTimerBringsHomeBack() throws Exception {
		AppHost.toneMic();
		TEActivity activity = AppHost.startEnabled("alternativeChannelSwitchTimer", "1500", "callKeyConfiguration", "0",
				"gcHangTimer", "1000");
		// The time of the tap, so the test can show that Home came back no sooner than the 1500 ms
		// timer.
		long tapped = System.currentTimeMillis();
		tap(activity, 1);
		AppHost.waitFor(onChannel(2), 5000);
		assertEquals("Active on channel 2 - Channel 2", notificationLine());
		assertTrue(TEStateMachine.getCurrentChannel().isCurrentChannel());
		AppHost.waitFor(onChannel(1), 15000);
		assertTrue(System.currentTimeMillis() - tapped >= 1500);
		assertEquals("Active on channel 1 - Home", notificationLine());

		tap(activity, 1);
		AppHost.waitFor(onChannel(2), 5000);
		// Talks for 2000 ms, which is longer than the 1500 ms timer. The timer therefore runs out
		// during the call, and Home must return only once the call ends.
		CallRecordsTest.talk(activity, 2000);
		assertEquals(1, TEStateMachine.getCurrentChannel().getId());
		assertEquals(1, TEStateMachine.getInstance().getActiveHome().getId());
	}
}
