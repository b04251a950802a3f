/*
 * Checks that ticking the enable box on a second profile's pager page makes that profile current.
 * The app starts with a second profile, and the boxes show the first one enabled. After the click,
 * the test waits until the channel manager and the saved defaultProfileID both show profile 2. It
 * then checks the current channel, both boxes and the notification's profile line.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEChannelManager;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class ProfileSwitchTest {

	/** The profile page of the pager that shows the given name. */
	static View page(TEActivity activity, String name) {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			TextView title = (TextView) page.findViewById(R.id.profileName);
			if (title != null && name.equals(title.getText().toString())) {
				return page;
			}
		}
		throw new AssertionError("no page " + name);
	}

	/**
	 * Builds a condition for AppHost.waitFor that holds once the channel manager reports the given
	 * profile id as current.
	 */
	static Callable<Boolean> onProfile(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TEChannelManager.getCurrentProfileID() == id;
			}
		};
	}

	@Test
	public void enableBoxOnAnotherProfilesPageSwitchesToIt() throws Exception {
		TEActivity activity = AppHost.startEnabled("profile", "2:Warehouse");
		CheckBox first = (CheckBox) page(activity, "Default Profile").findViewById(R.id.enable);
		CheckBox second = (CheckBox) page(activity, "Warehouse").findViewById(R.id.enable);
		assertTrue(first.isChecked());
		assertEquals(false, second.isChecked());

		second.performClick();
		AppHost.waitFor(onProfile(2), 5000);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "2".equals(AppHost.setting("defaultProfileID"));
			}
		}, 5000);
		AppHost.settle();
		// The new profile's channels: its Home channel is current, and the boxes follow.
		assertTrue(TEChannelManager.getInstance().getChannelList(2).contains(TEStateMachine.getCurrentChannel()));
		assertTrue(((CheckBox) page(activity, "Warehouse").findViewById(R.id.enable)).isChecked());
		assertEquals(false, ((CheckBox) page(activity, "Default Profile").findViewById(R.id.enable)).isChecked());
		// Both profiles' Home is the same channel: the notification's profile line still follows.
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first posted notification is checked, and the first of its text lines carries
		// the profile name.
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Profile : Warehouse", note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
	}
}
