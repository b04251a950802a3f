/*
 * Checks that tapping another channel while a group call is being sent shows the busy toast and
 * keeps channel 1.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class BusySwitchTest {

	@Test
	public void channelTapWhileTalkingIsRefusedAsBusy() throws Exception {
		AppHost.toneMic();
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0");
		View gc = activity.findViewById(R.id.buttonGC);
		// Holding the group call button keeps the call in GC_SENDING until the matching ACTION_UP
		// below.
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);

		ChannelSwitchTest.tap(activity, 1);
		assertEquals("Busy, try again later", ShadowToast.getTextOfLatestToast());
		assertEquals(1, TEStateMachine.getCurrentChannel().getId());
		// Releasing the button ends the call so that it does not outlive the test.
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
	}
}
