/*
 * Edits the settings file in place and checks that the app reloads it. Editing in place means no
 * broadcast: the test overwrites the file and fires the observer. It then waits for the reload
 * toast and reads the progress dialog. Once the new channel name appears it checks the loaded
 * values. Settings left out of the file keep their defaults, and a new setting is both applied and
 * written back. It also checks that a deleted log file is created again.
 */
package com.symbol.wsm.android.te.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.pttexpress.AppHost;
import com.symbol.service.WPhone;

@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

	@Test
	public void editedSettingsFileIsLoadedAgainAndADeletedLogIsStartedAgain() throws Exception {
		AppHost.startEnabled("logLevel", "Info");
		// The log was turned on by the Info log level passed at start-up, so it must exist before
		// the edit.
		final File log = new File(Environment.getExternalStorageDirectory(), "ptt/robolectric_00_11_22_33_44_55_PTT_log.txt");
		assertTrue(log.exists());

		// The edited file leaves out an application and a profile setting, which keep their
		// defaults, and sets a DSCP value of its own (EF).
		String xml = AppHost.settingsXml("enable", "true", "logLevel", "Info", "channel:2:name", "Dock")
				.replaceFirst("\\s*<setting name=\"allowProfileSwitchFromKey\">[^<]*</setting>", "")
				.replaceFirst("\\s*<setting name=\"callKeyConfiguration\">[^<]*</setting>", "")
				.replace("<setting name=\"noiseReduction\">", "<setting name=\"dscp\">184</setting>\n    <setting name=\"noiseReduction\">");
		FileOutputStream out = new FileOutputStream(AppHost.settingsFile());
		out.write(xml.getBytes("UTF-8"));
		out.close();
		SettingsChangeTest.settingsWritten();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Settings file changed, reloading");
			}
		}, 5000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog is read right after the toast, while the reload is still in
		// progress.
		assertEquals("Loading the new settings…", AppHost.dialogMessage(progress));
		AppHost.waitFor(SettingsChangeTest.channelNamed(2, "Dock"), 20000);
		assertEquals(184, WPhone.getProfile().getInt(ApplicationConfigs.dscp));
		// The value is checked both in the loaded profile and in the settings file, so a setting
		// the file did not have before must be written back to it.
		assertEquals("184", AppHost.setting("dscp"));
		// callKeyConfiguration was removed from the file, so this is the value the reload must
		// fall back to.
		assertEquals(1, WPhone.getProfile().getInt(ProfileConfigs.callKeyConfiguration));

		// The host reports the deletion through the log folder's observer.
		assertTrue(log.delete());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return log.exists();
			}
		}, 10000);
	}
}
