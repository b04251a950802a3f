/*
 * Checks coexistence with phone calls. An off-hook call sets coexisting, announces it in an
 * ACTION_CHANGED COEXIST broadcast and blocks the group-call button. The end of the call clears
 * coexisting so the button sends again. The test also checks the ringer mode when a call rings
 * during a group call. Phone state is faked through the TelephonyManager shadow and the
 * AudioManager mode, then a broadcast with no extras prompts the app to read it.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class CoexistenceTest {

	/**
	 * A condition for AppHost.waitFor that holds when isCoexisting equals on, so one helper can
	 * wait for either edge.
	 */
	static Callable<Boolean> coexisting(final boolean on) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TEStateMachine.getInstance().isCoexisting() == on;
			}
		};
	}

	@Test
	public void phoneCallPutsPttAsideUntilItEnds() throws Exception {
		AppHost.toneMic();
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0");
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager am = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
		View gc = activity.findViewById(R.id.buttonGC);

		// The broadcast carries no extras, so the call state and the audio mode are both set
		// before it is sent.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		am.setMode(AudioManager.MODE_IN_CALL);
		AppHost.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AppHost.waitFor(coexisting(true), 5000);
		assertTrue(AppHost.waitForSent("com.symbol.ptt.ACTION_CHANGED", "COEXIST").getBooleanExtra("ENABLE", false));
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		// This is a fixed wait rather than waitFor because the state is expected to stay IDLE. The
		// 500 ms gives a press time to take effect if it were going to.
		Thread.sleep(500);
		AppHost.settle();
		assertEquals(TEState.IDLE, TEState.getCurrentState());
		// Released so that the next press, after the call ends, starts fresh.
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		am.setMode(AudioManager.MODE_NORMAL);
		// The end of the call is announced with a different action from the one used at its start.
		AppHost.broadcast(new Intent("com.symbol.AUDIO_MODE_CHANGED"));
		AppHost.waitFor(coexisting(false), 5000);
		assertFalse(TEStateMachine.getInstance().isCoexisting());
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);

		// With the ringer silent, a call ringing during the group call vibrates; once it is
		// answered the ringer is silent again.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		am.setMode(AudioManager.MODE_RINGTONE);
		AppHost.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// The ringer was silent, and it is expected to turn to vibrate while the call rings during
		// GC_SENDING.
		AppHost.waitFor(ringerMode(am, AudioManager.RINGER_MODE_VIBRATE), 5000);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
		// Answering the ringing call: off-hook and in-call mode.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		am.setMode(AudioManager.MODE_IN_CALL);
		AppHost.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AppHost.waitFor(coexisting(true), 5000);
		AppHost.settle();
		// Settling lets pending work finish, so the ringer mode checked here is the final one.
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
	}

	static Callable<Boolean> ringerMode(final AudioManager am, final int mode) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return am.getRingerMode() == mode;
			}
		};
	}
}
