/*
 * Turns the PTT service on and off with the screen's switch and checks the state, the status text
 * and the saved enable setting each time. When enabled, profile 1's Home channel has a multicast
 * transport. One ongoing notification then shows the profile and the active channel, and tapping
 * it opens TEActivity. When disabled, the notification is gone and the transport is released
 * within five seconds.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class ServiceSwitchTest {

	private static String text(TEActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The user's touch on the switch, then its click. */
	private static void touchAndClick(View view) {
		// Down time and event time are the same instant, and the point (1, 1) lies inside the
		// view; no up event follows, and performClick completes the gesture.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.performClick();
	}

	@Test
	public void serviceSwitchEnablesAndDisablesAndSavesTheSetting() throws Exception {
		AppHost.device();
		AppHost.settings("callKeyConfiguration", "0");
		TEActivity activity = AppHost.launch().get();
		AppHost.waitForState(TEState.DISABLED);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGC).getVisibility());
		Switch service = (Switch) activity.findViewById(R.id.tbService);

		touchAndClick(service);
		AppHost.waitForState(TEState.IDLE);
		assertEquals("PTT service is enabled", text(activity, R.id.txtService));
		assertEquals("true", AppHost.setting("enable"));
		// Declared final so the later wait condition can read the same channel object after the
		// service is disabled.
		final TEChannel home = TEChannelManager.getInstance().getChannelList(1).get(0);
		assertNotNull(home.getMulticastTransport());

		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.sicon_idle_1, note.getSmallIcon().getResId());
		// FLAG_NO_CLEAR keeps the user from swiping the notification away while the service runs.
		assertTrue((note.flags & Notification.FLAG_NO_CLEAR) != 0);
		CharSequence[] lines = note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("Profile : Default Profile", lines[0].toString());
		assertEquals("Active on channel 1 - Home", lines[1].toString());
		// The saved intent behind the content PendingIntent shows which activity a tap opens.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(TEActivity.class.getName(), tap.getComponent().getClassName());

		touchAndClick(service);
		AppHost.waitForState(TEState.DISABLED);
		assertEquals("PTT service is disabled", text(activity, R.id.txtService));
		assertEquals("false", AppHost.setting("enable"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// The channel's group is left.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getMulticastTransport() == null;
			}
		}, 5000);
	}
}
