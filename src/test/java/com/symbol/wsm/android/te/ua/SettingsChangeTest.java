/*
 * Drives a settings change from outside the app. A file is written to external storage, and its
 * path is sent in a CONFIG_REMOTE_CHANGE broadcast. The app must reject a malformed file and leave
 * the current settings alone. It must take in a valid one, delete it and write it into the
 * settings file. The reload still needs the settings-file observer to fire, which settingsWritten
 * does by hand, and channelNamed is then polled until the new channel name shows. SettingsEditTest
 * reuses these helpers.
 */
package com.symbol.wsm.android.te.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.channels.TEChannelManager;
import com.symbol.pttexpress.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsChangeTest {

	static File write(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static void remoteChange(File file) throws Exception {
		Intent intent = new Intent("com.symbol.ptt.CONFIG_REMOTE_CHANGE");
		intent.putExtra("path", file.getAbsolutePath());
		AppHost.broadcast(intent);
	}

	/** The host's part: the file observer reports the finished write of the settings file. */
	static void settingsWritten() {
		// Calls the state machine's observer directly with CLOSE_WRITE and a null path, the same
		// event a finished write would raise.
		TEStateMachine.getInstance().configFileObserver.onEvent(FileObserver.CLOSE_WRITE, null);
	}

	static Callable<Boolean> channelNamed(final int id, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Stays false until the state machine exists and is IDLE, so the channel list is
				// not read while a reload is still running. The channel id is 1-based and is
				// turned into a list index.
				return TEStateMachine.isInitialized() && TEState.getCurrentState() == TEState.IDLE
						&& name.equals(TEChannelManager.getInstance().getChannelList(1).get(id - 1).getName());
			}
		};
	}

	@Test
	public void remoteSettingsAreValidatedCopiedAndLoaded() throws Exception {
		AppHost.startEnabled();
		String before = AppHost.readSettings();

		final File broken = write("broken.xml", "<ptt_settings><setting name=\"enable\">");
		remoteChange(broken);
		// A rejected file leaves nothing to wait for, so a fixed pause and a settle come before
		// the checks.
		Thread.sleep(500);
		AppHost.settle();
		assertEquals(before, AppHost.readSettings());
		assertTrue(broken.exists());

		final File remote = write("remote.xml", AppHost.settingsXml("enable", "true", "channel:2:name", "Dock"));
		remoteChange(remote);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !remote.exists();
			}
		}, 5000);
		assertTrue(AppHost.readSettings().contains("name=\"Dock\""));
		// Copying the file in does not reload anything by itself; the channel name only changes
		// after the observer event.
		settingsWritten();
		AppHost.waitFor(channelNamed(2, "Dock"), 20000);
	}
}
