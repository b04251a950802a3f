package com.symbol.wsm.android.te.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.symbol.pttexpress.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

	@Test
	public void editedSettingsFileIsLoadedAgainAndADeletedLogIsStartedAgain() throws Exception {
		AppHost.startEnabled("logLevel", "Info");
		final File log = new File(Environment.getExternalStorageDirectory(), "ptt/robolectric_00_11_22_33_44_55_PTT_log.txt");
		assertTrue(log.exists());

		AppHost.settings("enable", "true", "logLevel", "Info", "channel:2:name", "Dock");
		SettingsChangeTest.settingsWritten();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Settings file changed, reloading");
			}
		}, 5000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading the new settings…", AppHost.dialogMessage(progress));
		AppHost.waitFor(SettingsChangeTest.channelNamed(2, "Dock"), 20000);

		// The host reports the deletion through the log folder's observer.
		assertTrue(log.delete());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return log.exists();
			}
		}, 10000);
	}
}
