/*
 * Helpers that stand the app up under Robolectric: shadows for Wi-Fi, storage and the microphone,
 * a settings file written from the app's packaged default, and launchers that start the activity
 * or the boot receiver and then the service it asked for. Robolectric only records started
 * services, and the app's threads post to the main looper. The wait helpers therefore poll while
 * idling the main looper, and settle once the condition holds. Callers set up the device and write
 * settings before they launch or boot.
 */
package com.symbol.pttexpress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.symbol.service.SystemService;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

/**
 * The host's part in the tests: a device with Wi-Fi on loopback and mounted storage, the app
 * started from its launcher intent, and the service that it asks for created and started.
 */
public class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi connected at the given loopback address, or no Wi-Fi when null. */
	public static void setWifi(String address) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A null address clears the active network. The WifiInfo is still installed, but without
		// an address.
		if (address != null) {
			shadowOf(info).setInetAddress(InetAddress.getByName(address));
			// This MAC appears in the call records file name that CallRecordsTest.records()
			// expects.
			shadowOf(info).setMacAddress("00:11:22:33:44:55");
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		} else {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Wi-Fi at 127.0.0.1 and external storage mounted, as on a device. */
	public static void device() throws Exception {
		setWifi("127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A microphone that gives a 1 kHz tone at 8 kHz, paced like a real one. */
	public static void toneMic() {
		mic(false);
	}

	/**
	 * A microphone that gives steady noise after 200 ms of the tone, the talk-permit tone's echo
	 * (or only the tone), paced like a real one.
	 */
	public static void mic(final boolean noise) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the tone stays continuous and the switch to noise at
			// sample 1600 falls 200 ms in at 8 kHz.
			long sample = 0;
			// Seeded, so every run gets the same noise.
			final java.util.Random random = new java.util.Random(1);

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Here size counts bytes, two per sample, and each sample is written low byte
				// first.
				pace(size / 2);
				for (int i = 0; i < size / 2; i++, sample++) {
					short v = noise && sample >= 1600 ? noiseSample(random) : tone(sample);
					data[offset + 2 * i] = (byte) v;
					data[offset + 2 * i + 1] = (byte) (v >> 8);
				}
				return size;
			}

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				pace(size);
				for (int i = 0; i < size; i++, sample++) {
					data[offset + i] = noise && sample >= 1600 ? noiseSample(random) : tone(sample);
				}
				return size;
			}

			private void pace(int samples) {
				try {
					// Sleeps one millisecond per 8 samples, which is the 8 kHz rate: a 160-sample
					// read takes 20 ms.
					Thread.sleep(samples / 8);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	public static short[] noise(java.util.Random random, int n) {
		short[] x = new short[n];
		for (int i = 0; i < n; i++) {
			x[i] = noiseSample(random);
		}
		return x;
	}

	public static short noiseSample(java.util.Random random) {
		// nextGaussian has a deviation of one, scaled here to NOISE; the cast truncates toward
		// zero.
		return (short) (random.nextGaussian() * NOISE);
	}

	/** The noise's standard deviation. */
	public static final int NOISE = 3000;

	public static short tone(long sample) {
		// Eight samples per cycle with a peak of 8000: sample 2 gives sin(pi/2), so 8000.
		return (short) (8000 * Math.sin(2 * Math.PI * 1000 * sample / 8000.0));
	}

	/** The settings file that the app reads and writes. */
	public static File settingsFile() {
		return new File(Environment.getExternalStorageDirectory(), "ptt/ptt_settings.xml");
	}

	/**
	 * Writes the settings file from the app's default, with the given values: pairs of a setting's
	 * name and its value, of "channel:id:attribute" and its value, or of "profile" and "id:name"
	 * for a copy of the first profile under that id and name.
	 */
	public static void settings(String... pairs) throws Exception {
		settingsFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(settingsFile());
		out.write(settingsXml(pairs).getBytes("UTF-8"));
		out.close();
	}

	/** The default settings with the given values, as settings() takes them. */
	public static String settingsXml(String... pairs) throws Exception {
		// Each call starts from the packaged default, so values from earlier calls do not carry
		// over. Pairs are applied in order, and a later pair for the same name replaces an earlier
		// one, because the pattern still matches after the first replacement.
		String xml = new String(readAll(app().getResources().openRawResource(R.raw.ptt_settings_1_2)), "UTF-8");
		for (int i = 0; i < pairs.length; i += 2) {
			String name = pairs[i];
			String value = pairs[i + 1];
			if (name.equals("profile")) {
				String[] part = value.split(":");
				// Takes the text from the first profile's indent up to the closing tag, renames it
				// by replacing id="1" and its name, and appends it before the closing tag.
				String profile = xml.substring(xml.indexOf("    <profile "), xml.indexOf("</ptt_settings>"));
				profile = profile.replaceFirst("id=\"1\" name=\"[^\"]*\"", "id=\"" + part[0] + "\" name=\"" + part[1] + "\"");
				xml = xml.replace("</ptt_settings>", profile + "</ptt_settings>");
			} else if (name.startsWith("channel:")) {
				String[] part = name.split(":");
				// For "channel:1:cdr" and "true", the cdr attribute in channel 1's start tag
				// becomes true. Names go into the pattern and values into the replacement as
				// given, so regex characters in a name, or '$' and '\' in a value, keep their
				// regex meaning.
				xml = xml.replaceFirst("(<channel id=\"" + part[1] + "\"[^>]*" + part[2] + "=\")[^\"]*", "$1" + value);
			} else {
				xml = xml.replaceFirst("(<setting name=\"" + name + "\">)[^<]*", "$1" + value);
			}
		}
		return xml;
	}

	public static String readSettings() throws Exception {
		return new String(readAll(new FileInputStream(settingsFile())), "UTF-8");
	}

	/** The text of a setting in the settings file. */
	public static String setting(String name) throws Exception {
		Matcher m = Pattern.compile("<setting name=\"" + name + "\">([^<]*)").matcher(readSettings());
		// Null when the setting is absent; otherwise its text up to the next '<', trimmed.
		return m.find() ? m.group(1).trim() : null;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at the end of the stream (-1) or at a zero-byte read.
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** TEActivity from its launcher intent, and the service that it starts. */
	public static ActivityController<TEActivity> launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() takes the activity through its start-up lifecycle.
		ActivityController<TEActivity> controller = Robolectric.buildActivity(TEActivity.class, launcher).setup();
		// Robolectric only records startService calls, so the service is built from the recorded
		// intent and given onCreate and then onStartCommand with start id 1.
		Intent service = waitForStartedService();
		Robolectric.buildService(SystemService.class, service).create().startCommand(0, 1);
		return controller;
	}

	/** The app started on a device with the service enabled and the given settings, settled in IDLE. */
	public static TEActivity startEnabled(String... pairs) throws Exception {
		device();
		// "enable" goes first, so a caller's own "enable" pair overrides it.
		String[] all = new String[pairs.length + 2];
		all[0] = "enable";
		all[1] = "true";
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		settings(all);
		TEActivity activity = launch().get();
		waitForState(TEState.IDLE);
		return activity;
	}

	/** BOOT_COMPLETED delivered to the app's receiver, and the service that it starts. */
	public static ServiceController<SystemService> boot() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Calls each receiver registered for the action directly, on this thread.
		for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(boot)) {
			receiver.onReceive(app(), boot);
		}
		return Robolectric.buildService(SystemService.class, waitForStartedService()).create().startCommand(0, 1);
	}

	public static Intent waitForStartedService() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Takes the intent off Robolectric's queue of started services, so each started
				// service is returned only once.
				started[0] = shadowOf(app()).getNextStartedService();
				return started[0] != null;
			}
		}, 20000);
		return started[0];
	}

	/** Waits until the state machine has settled in the given state. */
	public static void waitForState(final TEState state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TEStateMachine.isInitialized() && TEState.getCurrentState() == state;
			}
		}, 20000);
	}

	/** Delivers a broadcast to the app's receivers, as Android would. */
	public static void broadcast(Intent intent) throws Exception {
		app().sendBroadcast(intent);
		// settle() idles the main looper, so receivers queued there run before this returns.
		settle();
	}

	/** The broadcasts the app has sent under the given action, oldest first. */
	public static List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// The shadow keeps every broadcast sent since the test began, so older matches stay in the
		// list.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Waits for a broadcast under the action that has the given extra, and returns it. */
	public static Intent waitForSent(final String action, final String extra) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent intent : sent(action)) {
					// Keeps the latest matching intent, since the list runs oldest first.
					if (intent.hasExtra(extra)) {
						found[0] = intent;
					}
				}
				return found[0] != null;
			}
		}, 10000);
		return found[0];
	}

	/** The message of a progress dialog. */
	public static String dialogMessage(android.app.ProgressDialog dialog) throws Exception {
		// Reads the message view by reflection, which ties this helper to that private field's
		// name.
		java.lang.reflect.Field field = android.app.ProgressDialog.class.getDeclaredField("mMessageView");
		field.setAccessible(true);
		return ((TextView) field.get(dialog)).getText().toString();
	}

	/** A hardware key's press or release, as the device broadcasts it. */
	public static void key(String action, int keyAction) throws Exception {
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, KeyEvent.KEYCODE_UNKNOWN));
		// An ordered broadcast; idling the main looper delivers it to the receivers before the
		// pause.
		app().sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The app handles each key on a pool thread: the next one comes a little later.
		Thread.sleep(60);
	}

	/** Lets what the app's threads post to the main looper run. */
	public static void settle() throws Exception {
		// Ten rounds of 30 ms, about 300 ms in all, so work that background threads post during
		// that window also runs.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the condition holds; fails after the time given. */
	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so one that holds by the last pass still
		// succeeds. On success, settle() runs before the caller continues.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				settle();
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The message carries the machine's state at the time-out, to show where it
				// stopped.
				throw new AssertionError("timed out waiting for " + condition + ", state " + TEState.getCurrentState());
			}
			Thread.sleep(20);
		}
	}
}
