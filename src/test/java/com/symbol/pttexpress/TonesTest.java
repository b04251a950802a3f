/*
 * Checks that the app plays its tones at state changes: service available after enabling, talk
 * permit when a group call starts sending, and service unavailable when Wi-Fi is lost. The bonk
 * tone plays only when the call button is pressed without Wi-Fi. Every MediaPlayer the app creates
 * is recorded through Robolectric's create listener, and played looks through those records by raw
 * resource id.
 */
package com.symbol.pttexpress;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import com.symbol.wsm.android.te.ua.TEState;

@RunWith(RobolectricTestRunner.class)
public class TonesTest {

	/** The host plays any clip at once; the players the app creates are kept. */
	static final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * Holds once any created player has the clip's resource as its source; the list is locked
	 * because the create listener adds to it from the app's threads.
	 */
	static Callable<Boolean> played(final int resId) {
		return new Callable<Boolean>() {
			public Boolean call() {
				synchronized (players) {
					for (ShadowMediaPlayer player : players) {
						if (player.getSourceResId() == resId) {
							return true;
						}
					}
					return false;
				}
			}
		};
	}

	@Test
	public void statesAndRefusedKeysPlayTheirTones() throws Exception {
		// Every source is described as 100 ms long with no preparation delay, so each clip can be
		// prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		// The clips play in the host's time, which runs with the wall clock.
		Thread clock = new Thread() {
			public void run() {
				try {
					while (true) {
						// Moves the host clock on by 20 ms for every 20 ms of real time; the
						// thread is a daemon, so it never holds the test run open.
						ShadowSystemClock.advanceBy(Duration.ofMillis(20));
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		clock.setDaemon(true);
		clock.start();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				synchronized (players) {
					players.add(shadow);
				}
			}
		});
		AppHost.toneMic();
		// The device's media volume is up.
		AudioManager am = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		TEActivity activity = AppHost.startEnabled("callKeyConfiguration", "0", "gcHangTimer", "1000");
		AppHost.waitFor(played(R.raw.service_available_48), 5000);

		View gc = activity.findViewById(R.id.buttonGC);
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitForState(TEState.GC_SENDING);
		AppHost.waitFor(played(R.raw.talk_permit_tone_48), 5000);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
		AppHost.waitForState(TEState.IDLE);

		AppHost.setWifi(null);
		AppHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitForState(TEState.NOWIFI);
		AppHost.waitFor(played(R.raw.service_unavailable_48), 5000);
		// Before the key press no bonk tone has been played, so losing Wi-Fi alone does not cause
		// it.
		assertTrue(!played(R.raw.bonk_tone_48).call());
		GroupCallTest.touch(gc, MotionEvent.ACTION_DOWN);
		AppHost.waitFor(played(R.raw.bonk_tone_48), 5000);
		GroupCallTest.touch(gc, MotionEvent.ACTION_UP);
	}
}
