/*
 * Checks that with disablePTTClient set, the app reaches CLIENT_DISABLED and stops SystemService.
 * Once the activity starts, its service switch must be off and locked, and an alert must tell the
 * user to contact the administrator. The state is awaited twice: after boot and again after the
 * activity is built.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.symbol.service.SystemService;
import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class ClientDisabledTest {

	@Test
	public void disabledClientStopsTheServiceAndLocksTheScreen() throws Exception {
		AppHost.device();
		AppHost.settings("enable", "true", "disablePTTClient", "true");
		// A disabled client never finishes its initialisation.
		Callable<Boolean> clientDisabled = new Callable<Boolean>() {
			public Boolean call() {
				return TEState.getCurrentState() == TEState.CLIENT_DISABLED;
			}
		};

		// get() blocks until boot completes, and only then is the state polled.
		AppHost.boot().get();
		AppHost.waitFor(clientDisabled, 20000);
		// getNextStoppedService returns the next stop request recorded by Robolectric. The first
		// one is expected to be SystemService.
		Intent stopped = shadowOf(AppHost.app()).getNextStoppedService();
		assertEquals(SystemService.class.getName(), stopped.getComponent().getClassName());

		TEActivity activity = Robolectric.buildActivity(TEActivity.class).setup().get();
		AppHost.settle();
		// Awaited again after the activity is built, so the UI assertions run against the disabled
		// state.
		AppHost.waitFor(clientDisabled, 20000);
		Switch service = (Switch) activity.findViewById(R.id.tbService);
		assertFalse(service.isChecked());
		assertFalse(service.isEnabled());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("PTTExpress is disabled. Please contact administrator to enable it.",
				shadowOf(alert).getMessage().toString());
	}
}
