/*
 * Checks call record rollover. The records file is prefilled past cdrSize, calls are made, and
 * both files are read back. The test then deletes both files and checks that the records file is
 * begun again.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsRollOverTest {

	/** Past cdrSize (in KB) the records move to the _OLD_ file and a new file is started. */
	@Test
	public void recordsRollOverPastCdrSize() throws Exception {
		AppHost.toneMic();
		File records = CallRecordsTest.records();
		records.getParentFile().mkdirs();
		// 1100 lines of 101 bytes give 111,100 bytes, about 108 KB, which is past the 100 KB set
		// as cdrSize below.
		char[] filler = new char[100];
		Arrays.fill(filler, 'x');
		FileOutputStream out = new FileOutputStream(records);
		for (int i = 0; i < 1100; i++) {
			out.write((new String(filler) + "\n").getBytes());
		}
		out.close();
		TEActivity activity = AppHost.startEnabled("enableCDR", "true", "channel:1:cdr", "true", "cdrSize", "100",
				"callKeyConfiguration", "0", "gcHangTimer", "1000");

		CallRecordsTest.talk(activity, 800);
		CallRecordsTest.talk(activity, 800);

		File old = new File(records.getPath().replace("_PTT_cdr.csv", "_PTT_OLD_cdr.csv"));
		List<String> oldRows = CallRecordsTest.rows(old);
		// The 1100 filler lines plus the first call's row: that row is written before the file
		// moves, and the second call starts the new file with a header.
		assertEquals(1101, oldRows.size());
		assertTrue(oldRows.get(1100).contains("GroupCall,Transmit"));
		List<String> rows = CallRecordsTest.rows(records);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("Call ID,"));
		assertTrue(rows.get(1).contains("GroupCall,Transmit"));

		// With the debug log off, deleting the old file leaves the directory watched: the open
		// records file deleted after it is started anew by the next call.
		CallRecordsTest.talk(activity, 800);
		assertTrue(old.delete());
		// The pauses give the app time to notice each deletion before the next step.
		Thread.sleep(500);
		AppHost.settle();
		assertTrue(records.delete());
		Thread.sleep(500);
		AppHost.settle();
		CallRecordsTest.talk(activity, 800);
		rows = CallRecordsTest.rows(records);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("Call ID,"));
		assertTrue(rows.get(1).contains("GroupCall,Transmit"));
	}
}
