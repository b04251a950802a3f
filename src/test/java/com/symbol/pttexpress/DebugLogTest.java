/*
 * Checks the debug log file. A log left by an earlier run must be moved to a .bck file beside it.
 * The new log, written at level Info, must hold info lines and no debug lines.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

	@Test
	public void logIsWrittenAtItsLevelAndThePreviousOneKept() throws Exception {
		// The path where the app is expected to write its log. It is filled with one line
		// beforehand so the backup can be checked.
		File log = new File(Environment.getExternalStorageDirectory(), "ptt/robolectric_00_11_22_33_44_55_PTT_log.txt");
		log.getParentFile().mkdirs();
		FileOutputStream previous = new FileOutputStream(log);
		previous.write("the run before\n".getBytes());
		previous.close();

		AppHost.startEnabled("logLevel", "Info");

		assertEquals("the run before", Files.readAllLines(new File(log.getPath() + ".bck").toPath()).get(0));
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.size() > 5);
		boolean infoLine = false;
		for (String line : lines) {
			// Only lines with the timestamp prefix are checked. The prefix "dd/dd dd:dd:dd.ddd "
			// is 19 characters, so substring(19) starts at the three-letter level.
			if (line.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d [A-Z]{3} .*")) {
				assertFalse(line, line.substring(19).startsWith("DBG"));
				infoLine |= line.substring(19).startsWith("INF");
			}
		}
		assertTrue(infoLine);
	}
}
