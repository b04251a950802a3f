/*
 * Checks that broadcast requests from other apps are carried out and answered with ACTION_CHANGED
 * broadcasts. The requests enable the service, switch to channel 3, switch to profile 2 and turn
 * on coexistence. Each request's kind is the name of an extra. Actions are accepted under both the
 * com.symbol and the com.motorolasolutions prefixes, and each answer uses the prefix of its
 * request.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEChannelManager;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class ExternalRequestTest {

	/**
	 * Builds a request whose extra name gives the request kind. The extra's value plays no part in
	 * the test.
	 */
	static Intent request(String action, String what) {
		Intent intent = new Intent(action);
		intent.putExtra(what, "");
		return intent;
	}

	@Test
	public void requestsFromOtherAppsAreActedOnAndAnswered() throws Exception {
		AppHost.device();
		// Configures profile 2, named Warehouse, so the profile switch request later has a target.
		AppHost.settings("profile", "2:Warehouse");
		AppHost.launch();
		// Enable is not among the settings, so the app is expected to stay DISABLED until the
		// SERVICE request arrives.
		AppHost.waitForState(TEState.DISABLED);

		Intent enable = request("com.symbol.ptt.ACTION_REQUEST", "SERVICE");
		enable.putExtra("ENABLE", true);
		AppHost.broadcast(enable);
		AppHost.waitForState(TEState.IDLE);
		Intent changed = AppHost.waitForSent("com.symbol.ptt.ACTION_CHANGED", "SERVICE");
		assertTrue(changed.getBooleanExtra("ENABLE", false));
		// After enabling, the reported channel is 1, the Home channel.
		assertEquals(1, changed.getIntExtra("CHANNEL_ID", 0));

		Intent channel = request("com.motorolasolutions.ptt.ACTION_REQUEST", "SWITCH_CHANNEL");
		channel.putExtra("CHANNEL_ID", 3);
		AppHost.broadcast(channel);
		AppHost.waitFor(ChannelSwitchTest.onChannel(3), 5000);
		assertEquals(3, AppHost.waitForSent("com.motorolasolutions.ptt.ACTION_CHANGED", "CHANNEL_CHANGED").getIntExtra("CHANNEL_ID", 0));

		Intent profile = request("com.symbol.ptt.ACTION_REQUEST", "SWITCH_PROFILE");
		profile.putExtra("PROFILE_ID", 2);
		AppHost.broadcast(profile);
		AppHost.waitFor(ProfileSwitchTest.onProfile(2), 5000);
		assertEquals(2, AppHost.waitForSent("com.symbol.ptt.ACTION_CHANGED", "PROFILE_CHANGED").getIntExtra("PROFILE_ID", 0));

		Intent coexist = request("com.symbol.ptt.ACTION_REQUEST", "COEXIST");
		coexist.putExtra("ENABLE", true);
		AppHost.broadcast(coexist);
		assertTrue(AppHost.waitForSent("com.symbol.ptt.ACTION_CHANGED", "COEXIST").getBooleanExtra("ENABLE", false));
		assertTrue(TEStateMachine.getInstance().isCoexisting());
		// The switch to profile 2 still holds after the coexist request.
		assertEquals(2, TEChannelManager.getCurrentProfileID());
	}
}
