/*
 * Sends external ACTION_REQUEST intents that the app must refuse and checks the reason in the
 * ACTION_REQUEST_ERROR broadcast it sends back. Requests are tried while the service is disabled.
 * After enabling, they are tried with bad profile and channel ids and with a Scan-type channel,
 * and finally while a group call is sending.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

	static String error(String what, String extra, int value) throws Exception {
		Intent intent = ExternalRequestTest.request("com.symbol.ptt.ACTION_REQUEST", what);
		intent.putExtra(extra, value);
		return error(what, intent);
	}

	/** The reason the app gives for refusing the request. */
	static String error(String what, Intent intent) throws Exception {
		// Counting the replies before the broadcast makes the check require exactly one new error
		// reply, not any earlier one.
		int before = AppHost.sent("com.symbol.ptt.ACTION_REQUEST_ERROR").size();
		AppHost.broadcast(intent);
		java.util.List<Intent> errors = AppHost.sent("com.symbol.ptt.ACTION_REQUEST_ERROR");
		assertEquals(before + 1, errors.size());
		Intent error = errors.get(errors.size() - 1);
		// The reply must name the refused request as one of its extra keys.
		assertEquals("", error.getStringExtra(what));
		return error.getStringExtra("ERROR_MESSSAGE");
	}

	@Test
	public void eachRefusedRequestIsAnsweredWithItsReason() throws Exception {
		AppHost.device();
		AppHost.toneMic();
		// Channel 4 is set to Scan so that a switch to it can be refused for its type.
		AppHost.settings("callKeyConfiguration", "0", "channel:4:type", "Scan");
		TEActivity activity = AppHost.launch().get();
		AppHost.waitForState(TEState.DISABLED);
		assertEquals("SERVICE_DISABLED", error("SWITCH_CHANNEL", "CHANNEL_ID", 2));
		Intent disable = ExternalRequestTest.request("com.symbol.ptt.ACTION_REQUEST", "SERVICE");
		disable.putExtra("ENABLE", false);
		assertEquals("SERVICE_DISABLED", error("SERVICE", disable));

		Intent enable = ExternalRequestTest.request("com.symbol.ptt.ACTION_REQUEST", "SERVICE");
		enable.putExtra("ENABLE", true);
		AppHost.broadcast(enable);
		AppHost.waitForState(TEState.IDLE);
		assertEquals("INVALID_PROFILE_ID", error("SWITCH_PROFILE", "PROFILE_ID", 9));
		assertEquals("INVALID_CHANNEL_TYPE", error("SWITCH_CHANNEL", "CHANNEL_ID", 4));
		// Id 9 is refused both as a profile and as a channel of the current profile.
		assertEquals("INVALID_CHANNEL_FOR_PROFILE", error("SWITCH_CHANNEL", "CHANNEL_ID", 9));

		View gc = activity.findViewById(R.id.buttonGC);
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		// A switch while the app is sending is refused as busy; the button is then released so the
		// call ends.
		assertEquals("SERVICE_BUSY", error("SWITCH_CHANNEL", "CHANNEL_ID", 2));
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
	}
}
