/*
 * Checks that a battery swap entry disables the service without changing the saved enable setting,
 * and that the exit brings it back to IDLE. The entry is sent both as the swap-mode action with
 * state true and as the batteryswap entry action.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class BatterySwapTest {

	@Test
	public void batterySwapDisablesTheServiceAndRestoresIt() throws Exception {
		AppHost.startEnabled();

		Intent entry = new Intent("android.os.PowerManager.action.BATTERY_SWAP_MODE");
		entry.putExtra("state", true);
		AppHost.broadcast(entry);
		AppHost.waitForState(TEState.DISABLED);
		// The saved setting stays enabled: the swap is no user choice.
		assertEquals("true", AppHost.setting("enable"));

		AppHost.broadcast(new Intent("com.zebra.batteryswap.exit"));
		AppHost.waitForState(TEState.IDLE);

		// The second form of entry, to show that it disables the service as well.
		AppHost.broadcast(new Intent("com.zebra.batteryswap.entry"));
		AppHost.waitForState(TEState.DISABLED);
	}
}
