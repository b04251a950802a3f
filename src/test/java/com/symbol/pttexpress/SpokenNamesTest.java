/*
 * Checks that switching by key speaks the new name. With a second profile configured, the test
 * takes the state machine's TextToSpeech and reports it ready. It then sends L1 key presses and
 * waits for the spoken text and for the resulting channel or profile.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class SpokenNamesTest {

	/**
	 * Compares only with the last spoken text, so an earlier utterance stops counting once a later
	 * one is spoken.
	 */
	static Callable<Boolean> spoken(final TextToSpeech speech, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(shadowOf(speech).getLastSpokenText());
			}
		};
	}

	/** alternativeChannelSwitchKey L1-Single and profileSwitchKey L1-Double speak what they switch to. */
	@Test
	public void keySwitchesSpeakTheChannelAndProfileNames() throws Exception {
		AppHost.startEnabled("profile", "2:Warehouse");
		// The host's text-to-speech engine reports itself ready.
		Field field = TEStateMachine.class.getDeclaredField("speech");
		field.setAccessible(true);
		TextToSpeech speech = (TextToSpeech) field.get(TEStateMachine.getInstance());
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(new Locale("en"), shadowOf(speech).getCurrentLanguage());

		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_DOWN);
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_UP);
		AppHost.waitFor(spoken(speech, "Channel 2"), 5000);
		AppHost.waitFor(ChannelSwitchTest.onChannel(2), 5000);

		// Two presses in a row make the double press that switches the profile.
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_DOWN);
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_UP);
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_DOWN);
		AppHost.key("com.symbol.button.L1", KeyEvent.ACTION_UP);
		AppHost.waitFor(spoken(speech, "Warehouse"), 5000);
		AppHost.waitFor(ProfileSwitchTest.onProfile(2), 5000);
	}
}
