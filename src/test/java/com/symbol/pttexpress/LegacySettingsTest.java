/*
 * Checks that an old settings XML file under te/ on external storage is migrated at first start,
 * while the current settings file does not exist yet. Each old key is checked against its new name
 * and form, including how the key settings combine into the gcKey and pcKey lists. A setting the
 * old file lacks must still be filled in.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class LegacySettingsTest {

	@Test
	public void legacySettingsAreMigratedAtFirstStart() throws Exception {
		AppHost.device();
		File legacy = new File(Environment.getExternalStorageDirectory(), "te/te_settings.xml");
		legacy.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(legacy);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n"
				+ "  <setting><te_enable>true</te_enable></setting>\n"
				+ "  <setting><te_IP_PORT_BASE>6000</te_IP_PORT_BASE></setting>\n"
				+ "  <setting><disablePrivateCall>true</disablePrivateCall></setting>\n"
				+ "  <setting><keyConfiguration>0</keyConfiguration></setting>\n"
				+ "  <setting><oneKeyTimerDelay>800</oneKeyTimerDelay></setting>\n"
				+ "  <setting><groupCallKey>R1</groupCallKey></setting>\n"
				+ "  <setting><privateCallKey>L1</privateCallKey></setting>\n"
				+ "  <setting><pttHeadsetKey>R2</pttHeadsetKey></setting>\n"
				+ "  <setting><te_channel>6</te_channel></setting>\n"
				+ "</settings>\n").getBytes("UTF-8"));
		out.close();
		// Migration is expected only when there is no current settings file, so its absence is a
		// precondition.
		assertTrue(!AppHost.settingsFile().exists());

		AppHost.launch();
		AppHost.waitForState(TEState.IDLE);

		assertEquals("true", AppHost.setting("enable"));
		assertEquals("6000", AppHost.setting("ipBasePort"));
		assertEquals("true", AppHost.setting("disablePrivateCall"));
		// The old keyConfiguration value becomes callKeyConfiguration.
		assertEquals("0", AppHost.setting("callKeyConfiguration"));
		assertEquals("800", AppHost.setting("oneKeyTimerDelay"));
		// groupCallKey R1 becomes R1-Single. The old pttHeadsetKey R2 appears as R2-Single in
		// gcKey and as R2-Double in pcKey, after privateCallKey L1.
		assertEquals("R1-Single,R2-Single", AppHost.setting("gcKey"));
		assertEquals("L1-Single,R2-Double", AppHost.setting("pcKey"));
		// The migrated file holds the whole current form, with what the old file did not set.
		assertEquals("239.192.2.2", AppHost.setting("ipBroadcastGroup"));
		// The old default channel lies past the profile's four channels, so Home stays current.
		assertEquals(1, TEStateMachine.getCurrentChannel().getId());
	}
}
