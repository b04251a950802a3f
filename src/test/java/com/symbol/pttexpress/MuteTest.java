/*
 * Checks the Mute menu item. With allowMuteFromUI set, the item is shown; clicking it mutes the
 * client and turns the item into Unmute with the muted icon. A peer's group call then plays
 * nothing, and after muteExitTimer (4000 ms) the client unmutes itself and calls play again.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	@Test
	public void muteItemSilencesGroupCallsUntilTheMuteTimerEnds() throws Exception {
		GroupReceiveTest.listen();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		TEActivity activity = AppHost.startEnabled("allowMuteFromUI", "true", "muteExitTimer", "4000", "gcHangTimer", "1000");
		MenuItem mute = shadowOf(activity).getOptionsMenu().findItem(R.id.action_mute);
		assertTrue(mute.isVisible());
		assertEquals("Mute", mute.getTitle().toString());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mute));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TEStateMachine.isClientMuted();
			}
		}, 5000);
		AppHost.settle();
		// The item is looked up again after settle instead of reusing the earlier reference.
		mute = shadowOf(activity).getOptionsMenu().findItem(R.id.action_mute);
		assertEquals("Unmute", mute.getTitle().toString());
		assertEquals(R.drawable.ic_action_volume_muted, shadowOf(mute.getIcon()).getCreatedFromResId());

		GroupReceiveTest.talk(peer, 4);
		AppHost.waitForState(TEState.IDLE);
		// Nothing has been written to AudioTrack since listen, so played is still empty.
		assertEquals(0, GroupReceiveTest.samples().length);

		// Waits up to 8000 ms, twice the 4000 ms mute timer.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !TEStateMachine.isClientMuted();
			}
		}, 8000);
		AppHost.settle();
		assertEquals("Mute", shadowOf(activity).getOptionsMenu().findItem(R.id.action_mute).getTitle().toString());
		GroupReceiveTest.talk(peer, 4);
		AppHost.waitForState(TEState.IDLE);
		assertTrue(GroupReceiveTest.samples().length > 0);
		peer.close();
	}
}
