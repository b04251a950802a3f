/*
 * Checks the group-call hardware keys. The side key L2 talks at any time, while the headset key R2
 * talks only while a headset is plugged in. Unplugging during a headset talk ends it, after which
 * L2 works again. Key presses and headset state reach the app as broadcasts.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class HardwareKeysTest {

	/**
	 * In the ACTION_HEADSET_PLUG extra, state 1 means plugged in and 0 means unplugged.
	 */
	static void headset(int state) throws Exception {
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		plug.putExtra("state", state);
		AppHost.app().sendBroadcast(plug);
		AppHost.settle();
	}

	/** gcKey L2-Single,R2-Single: the side key talks; the headset key R2 only with a headset in. */
	@Test
	public void groupCallKeyAndHeadsetKeyTalk() throws Exception {
		AppHost.toneMic();
		AppHost.startEnabled("gcHangTimer", "1000");

		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_UP);
		AppHost.waitForState(TEState.GC_IDLE);
		AppHost.waitForState(TEState.IDLE);

		AppHost.key("com.motorolasolutions.button.R2", KeyEvent.ACTION_DOWN);
		// This is a fixed wait because R2 without a headset should leave the state at IDLE, so
		// there is nothing to wait for.
		Thread.sleep(1000);
		AppHost.settle();
		assertEquals(TEState.IDLE, TEState.getCurrentState());
		// Released so that the next R2 press, after plugging in, starts fresh.
		AppHost.key("com.motorolasolutions.button.R2", KeyEvent.ACTION_UP);

		headset(1);
		AppHost.key("com.motorolasolutions.button.R2", KeyEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		// Pulling the headset out releases its key, and the other keys work again.
		headset(0);
		AppHost.waitForState(TEState.GC_IDLE);
		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		AppHost.key("com.symbol.button.L2", KeyEvent.ACTION_UP);
	}
}
