/*
 * Turns hardware button broadcasts into call, mute and switch events for the state machine, based
 * on key mappings read from the active profile. startObserver loads the profile settings, has
 * associateButtons fill the AppFunction constants and rebuild the KeyProcessor map, and then
 * registers one receiver for every mapped key action and one for headset plug changes. Each
 * non-repeat key event is handed to a KeyEventReceiver task on the thread pool. Under a shared
 * lock, that task drops events it must ignore, then either calls processKey at once or holds the
 * event in waitForDoubleClick until a timer decides between single and double press. Press flags,
 * the double-click counters, the key stack and the last action are static fields, so the
 * receivers, the tasks and the timer callback all work on the same state.
 */
package com.symbol.wsm.android.te.ua;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.channels.TEConfiguration;
import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.pttexpress.R;
import com.symbol.pttexpress.TEActivity;
import com.symbol.service.SystemService;
import com.symbol.service.TEIntentManager;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.Log.Module;
import com.symbol.wsm.android.tools.TETimer;
import com.symbol.wsm.android.tools.TETimerExpiry;
import com.symbol.wsm.android.tools.TETimerExpiry.TETimerID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class TEKeyButtonObserver implements ResourceObserver {

	private static int keyConfiguration;
	private static KeyProcessor keyProcessor;

	private static int prevKeyAction = -1;
	private static long keyDoublePressDuration = 600;
	private static boolean isDoublePressed = false;

	// to identify the key press
	private static boolean pcButtonPressed = false;
	private static boolean gcButtonPressed = false;

	private static TEStateMachine stateMachine;
	private static int doublekeys = 0;
	private static Stack<Integer> keyStack = null;
	private static boolean isDoubleClickExpired = false;
	private static String old_intent = "";
	private static boolean showToastOnce = false;
	private KeyguardManager keyguardManager;
	private static LockerHelper keyProcesslocker = new LockerHelper();
	// Receive key events
	private static BroadcastReceiver keyReceivers;

	private static int keyAction;

	private static TEKeyButtonObserver instance;

	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * object.
	 */
	public static TEKeyButtonObserver getInstance() {
		if (instance == null)
			instance = new TEKeyButtonObserver();
		return instance;
	}

	private TEKeyButtonObserver() {

	}

	private TETimer keyTimer;

	private static final String motorolaKeyString = "com.motorolasolutions.button.";
	private static final String symbolKeyString = "com.symbol.button.";

	/* Resource Notifications */
	@Override
	public void stopObserver(Object... params) {
		// Unregisters both receivers, clears the press flags and drops the key map; if key events
		// still arrive afterwards, KeyEventReceiver rebuilds the map.
		try {
			if ((WPhone.context != null) && (keyReceivers != null))
				WPhone.unRegisterIntentReceivers(keyReceivers);
			// With no arguments or a false first argument, the private call key is broadcast as
			// unavailable; a true first argument skips that broadcast.
			if ((params.length == 0) || ((params.length > 0) && !(Boolean) params[0])) {
				TEIntentManager.broadCastPvtCallKeyStatus(false);
			}
			if ((headsetIntentReceiver != null) && (WPhone.context != null)) {
				WPhone.unRegisterIntentReceivers(headsetIntentReceiver);
			}
			headsetIntentReceiver = null;
			pcButtonPressed = false;
			gcButtonPressed = false;
			keyProcessor.resetAllButtons(); // clears the registered keys
			keyProcessor = null;
			keyReceivers = null;
		} catch (Exception e) {
			Log.te.err2(Module.KOB.name(), "Exception occured while stopping observer " + e.getMessage());
		}
	}

	public boolean isButtonPressed() {
		return (gcButtonPressed || pcButtonPressed);
	}

	/**
	 * After this reset, the next key UP posts no release.
	 */
	public void resetButtonPressFlag() {
		gcButtonPressed = false;
		pcButtonPressed = false;
	}

	public boolean isPrivateCallButtonPressed() {
		return pcButtonPressed;
	}

	public boolean isGroupCallButtonPressed() {
		return gcButtonPressed;
	}

	@Override
	public void startObserver() {

		// A running observer is torn down first, so receivers are never registered twice and old
		// key mappings are discarded before the new ones are built.
		if (keyReceivers != null)
			stopObserver();

		keyProcessor = new KeyProcessor();

		// A keyConfiguration of 1 keeps every configured GC and PC key, while any other value
		// keeps only the headset key entries. keyDoublePressDuration becomes the double-click
		// timer delay.
		keyConfiguration = (WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.callKeyConfiguration));
		keyDoublePressDuration = WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.oneKeyTimerDelay);
		associateButtons();

		// Configuring Intent Filters to register the Broadcast Receiver.
		IntentFilter requestFilter = new IntentFilter();
		// Each registered key id is listened for under both action prefixes, so a key id X gives
		// two actions, each prefix followed by X.
		Collection<KeyProcessor.keyButton> buttonsInUse = keyProcessor.getKeys();
		for (KeyProcessor.keyButton buttons : buttonsInUse) {
			requestFilter.addAction(motorolaKeyString + buttons.keyid);
			requestFilter.addAction(symbolKeyString + buttons.keyid);
			Log.te.dbg2(Module.KOB + "", "KeyIds " + buttons.keyid);
		}
		// This has to run after associateButtons, because it scans the keys that associateButtons
		// registered.
		processDeviceSpecificChange();
		if (keyReceivers == null) {
			keyReceivers = new BroadcastReceiver() {
				// Used only to log when the incoming action differs from the previous one.
				String prevIntent = null;

				synchronized public void onReceive(Context context, Intent intent) {
					try {
						if (intent == null || intent.getAction() == null)
							return;

						KeyEvent keyEv;
						keyEv = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

						if (keyEv == null)
							return;

						keyAction = keyEv.getAction();

						if (prevIntent != null && !prevIntent.equals(intent.getAction()))
							Log.te.dbg2(Module.KOB + "", " Receiving key intent ..... " + intent.getAction() + " : " + keyAction);
						prevIntent = intent.getAction();
						if (stateMachine == null)
							stateMachine = TEStateMachine.getInstance();
						// Auto-repeat events from a held key are dropped, so a long hold reaches
						// the processing only as its first DOWN and its final UP.
						if (keyEv.getRepeatCount() != 0)
							return;
						String action = intent.getAction();

						boolean consumed = false;

						// A headset key DOWN is ignored while no headset is plugged in, but its UP
						// still passes, so a function that is already held can still be released.
						if (action != null && action.endsWith(WPhone.getProfile().getParam(ApplicationConfigs.headsetKey)) && (!isHeadsetPluggedin) && keyAction == KeyEvent.ACTION_DOWN) {

							Log.te.dbg2(Module.KOB.name(), "Headset event coming without headset being inserted. Hence ignoring the events");

						} else {

							// The task runs on the shared thread pool, so onReceive does not wait
							// for its result; consumed depends only on the value executeOnExecutor
							// returns.
							consumed = new KeyEventReceiver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, intent) == null;
							// Check if we need to suppress.

						}

						if (consumed)
							abortBroadcast();
					} catch (Exception e) {
						Log.te.pe(e);
						e.printStackTrace();
					}
				}
			};
		}
		WPhone.registerIntentReceivers(keyReceivers, requestFilter);

		// The headset receiver is created once and kept until stopObserver clears it.
		if (headsetIntentReceiver == null) {
			headsetIntentReceiver = new HeadsetIntentReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			Log.te.inf2(Module.KOB.name(), "Registering Headset Plugin/Plugout listener");
			WPhone.registerIntentReceivers(headsetIntentReceiver, filter);
		}
	}

	/**
	 * This method is to check for any specific changes required for the specific
	 * devices.
	 */
	private void processDeviceSpecificChange() {

		// The private call key is reported as available when any registered key id contains "L1",
		// whatever function that key is mapped to.
		boolean buttonFound = false;
		for (KeyProcessor.keyButton key : keyProcessor.getKeys()) {
			if (key.keyid.contains("L1")) {
				buttonFound = true;
			}
		}
		TEIntentManager.broadCastPvtCallKeyStatus(buttonFound);
	}

	/**
	 * Application functions that can be assigned to key buttons
	 */
	private enum AppFunction {
		/**
		 * Each constant starts empty and disallowed until associateButtons fills it. Its
		 * configuration string is a comma-separated list of "keyId-pressType" entries.
		 */
		GC("", false), PC("", false), MUTE("", false), ALTERNATIVE_SWITCH("", false), PROFILE_SWITCH("", false), ;
		private boolean isOperationAllowed;
		private String configurationString;

		AppFunction(String configString, boolean allowed) {
			isOperationAllowed = allowed;
			configurationString = configString;
		}

		/**
		 * Returns true if the current configuration allows the operation
		 */
		public boolean isOperationAllowed() {
			return isOperationAllowed;
		}

		public String getConfigurationString() {
			return configurationString;
		}

		/**
		 * Enum constants are shared across the whole process, so each call replaces the values the
		 * previous configuration set.
		 */
		public void resetFunction(String str, boolean value) {
			isOperationAllowed = value;
			configurationString = str;
		}
	}

	/**
	 * Copies the profile's key settings into the AppFunction constants, then clears the map and
	 * rebuilds it in declaration order: GC, PC, MUTE, ALTERNATIVE_SWITCH, PROFILE_SWITCH. When two
	 * functions claim the same key and press type, the one registered first keeps it. keyProcessor
	 * must be non-null before this is called.
	 */
	public void associateButtons() {

		// GC Key
		StringBuilder tempString = new StringBuilder(WPhone.getProfile().getParam(ProfileConfigs.gcKey));
		// Unless keyConfiguration is 1, only GC entries containing the headset key are kept.
		// Example: "A-single,B-single" with headset key "B" becomes "B-single", and kept entries
		// stay comma-separated.
		if ((keyConfiguration != 1)) {
			if (tempString.length() > 0) {
				String keys[] = tempString.toString().split(",");
				tempString.delete(0, tempString.length());
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].contains(WPhone.getProfile().getStr(ApplicationConfigs.headsetKey)))
						tempString.append((tempString.length() > 0 ? "," : "") + keys[i]);
				}
			}
		}
		// GC is always allowed, and PC is allowed unless disablePrivateCall is set.
		AppFunction.GC.resetFunction(tempString.toString(), true);

		// PC Key
		tempString.delete(0, tempString.length());
		tempString.append(WPhone.getProfile().getParam(ProfileConfigs.pcKey));
		// Applies the same headset-key filter to the PC entries.
		if ((keyConfiguration != 1)) {
			if (tempString.length() > 0) {
				String keys[] = tempString.toString().split(",");
				tempString.delete(0, tempString.length());
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].contains(WPhone.getProfile().getStr(ApplicationConfigs.headsetKey)))
						tempString.append((tempString.length() > 0 ? "," : "") + keys[i]);
				}
			}
		}
		AppFunction.PC.resetFunction(tempString.toString(), WPhone.getProfile().getBoolean(ProfileConfigs.disablePrivateCall) ? false : true);

		// These three functions take their key strings unfiltered, and each one is enabled by its
		// own allow flag.
		AppFunction.ALTERNATIVE_SWITCH.resetFunction(WPhone.getProfile().getParam(ProfileConfigs.alternativeChannelSwitchKey), WPhone.getProfile().getBoolean(ProfileConfigs.allowChannelSwitchFromKey));
		AppFunction.PROFILE_SWITCH.resetFunction(WPhone.getProfile().getParam(ApplicationConfigs.profileSwitchKey), WPhone.getProfile().getBoolean(ApplicationConfigs.allowProfileSwitchFromKey));
		AppFunction.MUTE.resetFunction(WPhone.getProfile().getParam(ProfileConfigs.muteKey), WPhone.getProfile().getBoolean(ProfileConfigs.allowMuteFromKey));
		keyProcessor.resetAllButtons();
		for (AppFunction function : AppFunction.values()) {
			keyProcessor.register(function);
		}
	}

	/**
	 * To Hold on the event, if event can be single press/double press
	 * 
	 * @param key
	 * @param event
	 */
	private void waitForDoubleClick(final String key, KeyEvent event) {
		// doublekeys counts the events in the current cycle, and only the first of them (count 1)
		// schedules the timer.
		doublekeys++;

		if (keyStack == null) {
			keyStack = new Stack<Integer>();
			Collections.synchronizedCollection(keyStack);
		}

		try {
			// Only changes of action are pushed, so a repeated DOWN leaves the stack alone. For
			// example, DOWN, then UP, then DOWN gives a size of 3, which counts as a double press.
			if (keyStack.empty()) {
				keyStack.push(event.getAction());
			} else if (keyStack.lastElement() != event.getAction()) {
				keyStack.push(event.getAction());
			}
		} catch (Exception e1) {
			Log.te.err2(Module.KOB.name(), "There are no elements in the key stack");
			doublekeys = 0;
			if (keyTimer != null) {
				keyTimer.stopTimer();
				keyTimer = null;
			}
			isDoubleClickExpired = false;
			isDoublePressed = false;
			return;

		}

		// With the double press found, setting isDoubleClickExpired sends the next events straight
		// to processKey with isDoublePressed still true, so the second release reaches the same
		// double function. processKey then resets the state on that UP.
		if (keyStack.size() > 2) {

			if (keyTimer != null) {

				keyTimer.stopTimer();
				keyTimer = null;
			}
			Log.te.dbg2(Module.KOB + "", "Double Click done!!..");
			processKey(keyProcessor.getAppFunction(key, true), event.getAction());
			keyStack.clear();
			doublekeys = 0;
			isDoublePressed = true;
			isDoubleClickExpired = true;

		} else {
			if (doublekeys == 1) {
				if (keyTimer == null)
					keyTimer = new TETimer(null);

				// The timer is started only by the first event of a cycle (doublekeys == 1) and
				// runs keyDoublePressDuration, the profile's oneKeyTimerDelay.
				keyTimer.scheduleTimer(keyDoublePressDuration, new TETimerExpiry() {

					@Override
					public void onTimerExpiry(TETimerID id) {
						// If no third transition came in during the delay, the single function
						// receives the last recorded action. A key still held gives DOWN, and its
						// later UP then skips waitForDoubleClick because isDoubleClickExpired is
						// set.
						if (keyStack.size() > 2)
							isDoublePressed = true;
						else
							isDoublePressed = false;

						doublekeys = 0;
						isDoubleClickExpired = true;

						if (keyProcessor != null)
							if (keyStack != null)
								if (keyStack.size() > 0) {
									Log.te.dbg2(Module.KOB + "", "Double Click timer done!!..");
									processKey(keyProcessor.getAppFunction(key, isDoublePressed), keyStack.lastElement());
									keyStack.clear();
								}

					}
				});
			}
			Log.te.dbg2(Module.KOB + "", " WaitForDoubleClick ..... " + doublekeys + "  stack " + keyStack.size());

		}
	}

	/**
	 * Process the Events for the keys
	 * 
	 * @param appFunction
	 * @param action
	 */
	private void processKey(AppFunction appFunction, int action) {
		// A null function, meaning nothing is mapped for this key and press type, resets the
		// double-click state and drops the event.
		if (appFunction == null) {
			doublekeys = 0;
			isDoubleClickExpired = false;
			isDoublePressed = false;
			return;
		}

		/** If the current activity is busy as per the keylistner TEActivity **/
		Activity activity = TEStateMachine.getInstance().activity;
		// While the TEActivity reports a button as pressed, key input is refused with a busy toast
		// and the double-click state is reset. The activity is cast to TEActivity.
		if (activity != null && ((TEActivity) activity).isButtonPressed()) {
			doublekeys = 0;
			isDoubleClickExpired = false;
			isDoublePressed = false;
			((SystemService) TEStateMachine.service).showToast(WPhone.context.getResources().getString(R.string.toast_busy));
			return;
		}

		Log.te.inf2(Module.KOB + "", "Processing key event Double pressed : " + isDoublePressed + ", Function : " + appFunction + ", Key Action : " + ((action == KeyEvent.ACTION_DOWN) ? "KeyEvent.ACTION_DOWN" : "KeyEvent.ACTION_UP"));
		switch (appFunction) {
		case GC:
			if (action == KeyEvent.ACTION_DOWN) {
				// A repeated DOWN while the key is already held posts no second press event, and
				// any other action posts a release.
				if (!gcButtonPressed) {
					TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_PRESSED);
				}
				gcButtonPressed = true;

			} else {
				TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_RELEASED);
				gcButtonPressed = false;
			}
			break;
		case PC:
			// The disablePrivateCall setting is read again on every event, not only when the keys
			// were registered.
			if (!WPhone.getProfile().getBoolean(ProfileConfigs.disablePrivateCall)) {
				if (action == KeyEvent.ACTION_DOWN) {
					if (!pcButtonPressed) {
						TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_PRESSED);
					}
					pcButtonPressed = true;
					break;
				} else if (action == KeyEvent.ACTION_UP) {
					TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_RELEASED);
					pcButtonPressed = false;
				}
			}
			break;
		case ALTERNATIVE_SWITCH:
			// Channel switch requests are sent only on UP, and only outside the DISABLED and
			// GC_SENDING states.
			if (TEStateMachine.getCurrentState() != TEState.DISABLED && TEStateMachine.getCurrentState() != TEState.GC_SENDING) {
				if (action == KeyEvent.ACTION_UP) {
					TEStateEvent event = TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST;
					event.setData(null);
					TEStateMachine.getInstance().postEvent(event);
				}
			}
			break;
		case PROFILE_SWITCH:
			if (TEStateMachine.getCurrentState() != TEState.DISABLED && TEStateMachine.getCurrentState() != TEState.GC_SENDING) {
				if (action == KeyEvent.ACTION_UP) {
					TEStateEvent event = TEStateEvent.PROFILE_SWITCH_REQUEST;
					event.setData(-1);
					TEStateMachine.getInstance().postEvent(event);
				}
			}
			break;
		case MUTE:
			if (action == KeyEvent.ACTION_UP) {
				TEStateEvent event = TEStateEvent.MUTE;
				// The data is set to the opposite of the current UI mute state, so each release
				// toggles mute, and the constant carrying that data is the one posted.
				event.setData(!TEStateMachine.getInstance().isClientMutedFromUI());
				TEStateMachine.getInstance().postEvent(TEStateEvent.MUTE);
			}
			break;
		}
		// An UP ends the key cycle: the counters, flags, timer and stack are reset, so the next
		// press starts double-click detection fresh.
		if (action == KeyEvent.ACTION_UP) {
			doublekeys = 0;
			isDoubleClickExpired = false;
			isDoublePressed = false;
			if (keyTimer != null) {
				keyTimer.stopTimer();
				keyTimer = null;
			}
			if (keyStack != null)
				keyStack.clear();
		}
		prevAction = action;
	}

	/**
	 * Handles one key event off the main thread, with params[1] holding the intent. It returns
	 * null when the event is dropped early and true otherwise, and it releases keyProcesslocker
	 * before each return.
	 */
	class KeyEventReceiver extends AsyncTask<Object, Object, Object> {
		Boolean handled = null;

		@Override
		protected Object doInBackground(Object... params) {

			keyProcesslocker.lock();
			Intent intent = (Intent) params[1];

			if (stateMachine == null)
				stateMachine = TEStateMachine.getInstance();

			if (intent == null) {
				Log.te.err("registerKeyReceivers()- intent is null!", "TES");
				keyProcesslocker.unlock();
				return handled;
			}

			TEState currentState = TEStateMachine.getCurrentState();

			if (currentState == TEState.DISABLED) {
				keyProcesslocker.unlock();
				return handled;
			}

			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (event == null) {
				keyProcesslocker.unlock();
				return handled;
			}

			keyAction = event.getAction();
			String intent_action = intent.getAction();

			if (intent_action == null) {
				Log.te.err2(Module.KOB + "", "intent_action received is null, Hence ignoring it!!!");
				keyProcesslocker.unlock();
				return handled;
			}

			// When a different key's action arrives while the previous key has not been released,
			// the new key is refused and showToastOnce limits the busy toast to one until an UP
			// arrives. If the previous key was released, the double-click state is cleared so the
			// new key starts clean. The check is skipped while old_intent is still empty.
			if ((old_intent.length() > 0) && !old_intent.equalsIgnoreCase(intent_action)) {

				if (keyAction == KeyEvent.ACTION_UP) {
					showToastOnce = false;
				}

				if (prevKeyAction != KeyEvent.ACTION_UP) {

					if (!showToastOnce)
						((SystemService) TEStateMachine.service).showToast(WPhone.context.getResources().getString(R.string.toast_busy));
					showToastOnce = true;
					keyProcesslocker.unlock();
					return true;
				}

				doublekeys = 0;
				isDoubleClickExpired = false;
				isDoublePressed = false;
				if (keyStack != null)
					keyStack.clear();
			}
			showToastOnce = false;
			if (keyguardManager == null) {
				keyguardManager = (KeyguardManager) WPhone.context.getSystemService(Context.KEYGUARD_SERVICE);
			}

			// On the lock screen, with ignoreKeysInLockMode set, events are dropped unless the
			// previous action was DOWN, so a key held before the lock can still be released.
			if (keyguardManager.inKeyguardRestrictedInputMode() && (WPhone.getProfile().getBoolean(ApplicationConfigs.ignoreKeysInLockMode)) && (prevKeyAction != KeyEvent.ACTION_DOWN)) {
				keyProcesslocker.unlock();
				return true;
			}

			// Rebuilds the key map if stopObserver cleared it, using the keyConfiguration from the
			// last start.
			if (keyProcessor == null) {
				keyProcessor = new KeyProcessor();
				associateButtons();
			}
			synchronized (instance) {
				Log.te.dbg2(Module.KOB.name(), " is Double Click valid ?" + keyProcessor.isDoublePressFunctional(intent_action) + " is DoubleClickExpired ?" + isDoubleClickExpired);
				// Keys with no double-press mapping, and events that come after a double-click
				// decision, go straight to processKey; all others wait in waitForDoubleClick.
				if ((!(keyProcessor.isDoublePressFunctional(intent_action)) || isDoubleClickExpired)) {
					processKey(keyProcessor.getAppFunction(intent_action, isDoublePressed), event.getAction());
				} else {
					waitForDoubleClick(intent_action, event);
				}

			}

			// Stored for the interleaved-key check above and for releasing the headset key when
			// the headset is unplugged.
			old_intent = intent_action;
			prevKeyAction = keyAction;
			keyProcesslocker.unlock();
			return true;
		}

	}

	/**
	 * Key Press information
	 */
	static class KeyProcessor {
		class keyButton {

			@Override
			public String toString() {
				return keyid2 + "  " + singlePress + " " + doublePress;
			}

			String keyid;
			String keyid2;
			AppFunction singlePress;
			AppFunction doublePress;

		}

		/**
		 * Maps each key id to a single button, which holds at most one single-press function and
		 * at most one double-press function.
		 */
		HashMap<String, keyButton> keyEvents = new HashMap<String, keyButton>();

		public Collection<keyButton> getKeys() {
			return keyEvents.values();
		}

		public void register(AppFunction function) {
			if (function.isOperationAllowed()) {
				Log.te.inf2(Module.KOB + "", "Registering " + function + " key : " + function.getConfigurationString());
				// For example, "A-single" registered for GC followed by "A-double" for MUTE gives
				// key A single=GC and double=MUTE. The key id is not trimmed, and any press type
				// that does not contain "single" is treated as double. An empty string splits to
				// one empty entry with no dash, so nothing is registered.
				String[] keys = function.getConfigurationString().split(",");
				if (keys == null || keys.length < 1)
					return;
				String[] clicks;
				for (String key : keys) {

					clicks = key.split("-");
					// An entry without a dash ends registration for this function, and the entries
					// after it are skipped.
					if (clicks == null || clicks.length < 2)
						return;
					String keyId = clicks[0];
					String keyPress = clicks[1].trim();
					if (keyEvents.containsKey(keyId)) {
						keyButton kb = keyEvents.get(keyId);
						if (keyPress.toLowerCase(Locale.ENGLISH).contains("single")) {
							if (kb.singlePress == null)
								kb.singlePress = function;
							else
								Log.te.err2(Module.KOB.name(), "Cannot register " + keyPress + " Since the combination is used");
						} else {
							if (kb.doublePress == null)
								kb.doublePress = function;
							else
								Log.te.err2(Module.KOB.name(), "Cannot register " + keyPress + " Since the combination is used");
						}
					} else {
						keyButton kb = new keyButton();
						kb.keyid = keyId;
						if (keyPress.toLowerCase(Locale.ENGLISH).contains("single")) {

							kb.singlePress = function;

						} else {

							kb.doublePress = function;
						}
						keyEvents.put(keyId, kb);
					}
				}
			}

		}

		/**
		 * To return the Application functions registered for press or double
		 * press
		 * 
		 * @param key
		 * @param onDoublePress
		 *            : if true, the double press function is returned when one
		 *            is registered
		 */
		public AppFunction getAppFunction(String key, boolean onDoublePress) {
			AppFunction function = null;
			// The key is matched on the text after the final dot of the action. When no double
			// function is registered this falls back to the single function, and it returns null
			// for an unknown key.
			String[] keySplit = key.split("\\.");
			keyButton button = keyEvents.get(keySplit[keySplit.length - 1]);
			if (button != null) {
				if (onDoublePress && button.doublePress != null)
					function = button.doublePress;
				else
					function = button.singlePress;
			}
			return function;

		}

		public keyButton getKeyButton(String key) {
			String[] keySplit = key.split("\\.");
			return keyEvents.get(keySplit[keySplit.length - 1]);
		}

		/**
		 * @param key
		 * @return true if the key is registered for double press
		 */
		public boolean isDoublePressFunctional(String key) {
			// A key that has a double mapping makes even its single presses wait for the timer,
			// because of the check in KeyEventReceiver.
			boolean retValue = false;
			if (keyEvents != null) {
				String[] keySplit = key.split("\\.");
				keyButton button = keyEvents.get(keySplit[keySplit.length - 1]);
				if (button != null)
					if (button.doublePress != null)
						retValue = true;
			}
			return retValue;
		}

		/**
		 * Empties the map so that register can fill it from scratch.
		 */
		public void resetAllButtons() {
			if (keyEvents != null) {
				if (keyEvents.size() > 0) {
					keyEvents.clear();
				}
			}
		}

	}

	int prevAction = KeyEvent.ACTION_UP;

	class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Headset state update
				switch (intent.getIntExtra("state", -1)) {
				case 0:
					isHeadsetPluggedin = false;
					break;
				case 1:
					isHeadsetPluggedin = true;
					break;
				default:
					break;
				}
				Log.te.inf2(Module.KOB.name(), "Headset " + (isHeadsetPluggedin ? "Plugged in" : " Plugged out"));

				// If the last key came from the headset and the headset is
				// unplugged, release that key.
				if (!isHeadsetPluggedin && (old_intent.endsWith(WPhone.getProfile().getStr(ApplicationConfigs.headsetKey)))) {
					processKey(keyProcessor.getAppFunction(old_intent, isDoublePressed), KeyEvent.ACTION_UP);
					prevKeyAction = KeyEvent.ACTION_UP;
				}

			}
		}

	}

	/**
	 * Starts false, so headset key presses are ignored until a plug broadcast reports state 1.
	 */
	private boolean isHeadsetPluggedin = false;
	private BroadcastReceiver headsetIntentReceiver = null;

}
