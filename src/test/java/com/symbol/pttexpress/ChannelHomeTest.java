/*
 * Taps the Scan channel and sees the channel stay at 1, then taps to channel 2 and polls the
 * settings file until it marks channel 2 Home and channel 1 Alternative. A multicast peer then
 * confirms that the group call is sent on channel 2's port.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class ChannelHomeTest {

	/** With alternativeChannelSwitchTimer 0 the chosen channel becomes Home; a Scan channel is not chosen. */
	@Test
	public void chosenChannelBecomesHomeAndScanChannelsAreNotChosen() throws Exception {
		AppHost.toneMic();
		TEActivity activity = AppHost.startEnabled("alternativeChannelSwitchTimer", "0", "callKeyConfiguration", "0",
				"channel:4:type", "Scan");

		ChannelSwitchTest.tap(activity, 3);
		AppHost.settle();
		assertEquals(1, TEStateMachine.getCurrentChannel().getId());

		ChannelSwitchTest.tap(activity, 1);
		AppHost.waitFor(ChannelSwitchTest.onChannel(2), 5000);
		AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				// (?s) lets .* span the file's lines. The app writes the file in the background,
				// so this is polled.
				return AppHost.readSettings().matches("(?s).*<channel [^>]*id=\"2\"[^>]*type=\"Home\".*");
			}
		}, 5000);
		assertTrue(AppHost.readSettings().matches("(?s).*<channel [^>]*id=\"1\"[^>]*type=\"Alternative\".*"));

		// The group call goes out on channel 2's port.
		GroupPeer second = new GroupPeer("239.192.2.2", 5001);
		View gc = activity.findViewById(R.id.buttonGC);
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		// The peer listens on 5001, so packets arriving there within 800 ms show that the call
		// used channel 2.
		assertTrue(second.receive(800).size() > 0);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
		second.close();
	}
}
