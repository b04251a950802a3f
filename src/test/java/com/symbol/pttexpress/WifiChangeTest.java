/*
 * Checks how the app reacts when Wi-Fi drops and comes back while PTT is enabled. Each Wi-Fi
 * change is made in AppHost and then announced with a connectivity broadcast. The test then waits
 * for the state machine to reach the matching TEState before it reads the screen, the notification
 * or the profile.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class WifiChangeTest {

	@Test
	public void lostWifiIsShownAndItsReturnEnablesOnTheNewAddress() throws Exception {
		TEActivity activity = AppHost.startEnabled();

		// A null address stands for no Wi-Fi, so the next broadcast must drive the state machine
		// into NOWIFI.
		AppHost.setWifi(null);
		AppHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitForState(TEState.NOWIFI);
		assertEquals("No Wi-Fi connection", ((TextView) activity.findViewById(R.id.txtService)).getText().toString());
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The status notification is the first one posted, and its small icon must switch to the
		// no-Wi-Fi drawable.
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.sicon_nowifi, note.getSmallIcon().getResId());

		AppHost.setWifi("127.0.0.3");
		AppHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitForState(TEState.IDLE);
		assertEquals("127.0.0.3", WPhone.getProfile().getStr(ApplicationConfigs.sip_lochost));
		assertEquals("PTT service is enabled", ((TextView) activity.findViewById(R.id.txtService)).getText().toString());
	}
}
