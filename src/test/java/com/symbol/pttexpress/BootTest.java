/*
 * Checks that BOOT_COMPLETED alone, with the service enabled in settings, brings the state machine
 * to IDLE with no activity attached.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.service.BootCompletedReceiver;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsTheServiceEnabledWithNoScreen() throws Exception {
		AppHost.device();
		AppHost.settings("enable", "true");
		// The first receiver registered for BOOT_COMPLETED must be BootCompletedReceiver, so
		// boot() reaches the app's own receiver.
		assertEquals(BootCompletedReceiver.class, shadowOf(AppHost.app())
				.getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0).getClass());

		AppHost.boot();

		AppHost.waitForState(TEState.IDLE);
		assertNull(TEStateMachine.getInstance().getActivity());
	}
}
