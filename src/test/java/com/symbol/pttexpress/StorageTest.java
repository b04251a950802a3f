/*
 * Checks that the debug log follows external storage. After an eject broadcast, an L1 key press
 * adds nothing to the log. After mounting, the old log is kept as .bck and the new log grows with
 * the next key press.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/**
	 * The media broadcasts carry the storage directory as their data.
	 */
	static void media(String action) throws Exception {
		AppHost.broadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
	}

	@Test
	public void ejectStopsTheDebugLogAndMountReopensIt() throws Exception {
		AppHost.startEnabled("logLevel", "Debug");
		File log = new File(Environment.getExternalStorageDirectory(), "ptt/robolectric_00_11_22_33_44_55_PTT_log.txt");
		File backup = new File(log.getPath() + ".bck");
		assertTrue(log.length() > 0);
		// Deleted first so that its presence after mounting can only come from the reopen.
		backup.delete();

		media(Intent.ACTION_MEDIA_EJECT);
		long stopped = log.length();
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_UP);
		AppHost.settle();
		assertEquals(stopped, log.length());

		// Mounted again, the log is opened anew and the one before kept as .bck.
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(backup.exists());
		long reopened = log.length();
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_UP);
		AppHost.settle();
		assertTrue(log.length() > reopened);
	}
}
