/*
 * Opens the settings screen from the overflow menu item and checks it. The started intent names
 * SettingsActivity, which is then built from that intent. Its version entry shows the state
 * machine's version, and ticking prefEnableToast, which starts unchecked, turns on call
 * statistics.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void settingsScreenShowsTheVersionAndTurnsOnTheCallStatistics() throws Exception {
		AppHost.device();
		TEActivity activity = AppHost.launch().get();
		AppHost.waitForState(TEState.DISABLED);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_overflow));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records the started intent, so the activity is built from it here to
		// run it as the app asked.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();

		assertEquals(TEStateMachine.getInstance().getVersion(), settings.findPreference("prefVersion").getSummary());
		CheckBoxPreference toast = (CheckBoxPreference) settings.findPreference("prefEnableToast");
		assertEquals(false, toast.isChecked());
		toast.setChecked(true);
		assertTrue(TEStateMachine.isEnableCallStatistics());
	}
}
