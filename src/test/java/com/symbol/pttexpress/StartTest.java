/*
 * Launches the app on a fresh device and checks the first start. The service is saved and shown as
 * disabled with its switch off. The Default Profile is shown with four talk groups, and the call
 * buttons are hidden.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String text(TEActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartWritesTheDefaultSettingsAndShowsTheProfile() throws Exception {
		AppHost.device();
		// No settings are given, so everything checked is what the app writes by itself on first
		// start.
		TEActivity activity = AppHost.launch().get();
		AppHost.waitForState(TEState.DISABLED);

		assertEquals("false", AppHost.setting("enable"));
		assertEquals("PTT service is disabled", text(activity, R.id.txtService));
		assertFalse(((Switch) activity.findViewById(R.id.tbService)).isChecked());
		assertEquals("Default Profile", text(activity, R.id.profileName));
		GridView grid = (GridView) activity.findViewById(R.id.TalkGroupList);
		assertEquals(4, grid.getAdapter().getCount());
		// callKeyConfiguration 1: the keys make calls, the screen shows no call buttons.
		assertEquals(View.GONE, activity.findViewById(R.id.layoutButtons).getVisibility());
	}
}
