/*
 * Drives the push-to-talk main screen, turning user input into events posted to the TEStateMachine
 * singleton and redrawing when the machine reports a new state. Touches on the group and private
 * call buttons, the mute menu item, the service switch, the profile checkboxes and the channel
 * grid each pass a busy check and then post a TEStateEvent. The machine calls back through
 * onStateChange or postMessage, and both hand the work to the UI thread, which re-renders through
 * renderApplicationUI. Profiles appear as pages of a view pager, one ProfilePageFragments per
 * entry in TEConfigurationManager.profileList, and each page holds a channel grid. onCreate
 * registers the activity and listener, onStart either posts ACTIVITY_INIT or marks focus before
 * rendering, and onDestroy unregisters.
 */
package com.symbol.pttexpress;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.pttexpress.adapter.TEChannelListAdapter;
import com.symbol.service.SystemService;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.StateChangeListener;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateEvent;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements StateChangeListener so the state machine can call onStateChange once
 * createApplication has registered this activity as a listener.
 */
public class TEActivity extends FragmentActivity implements StateChangeListener {

	/**
	 * Codes compared against msg.what in postMessage; CONFIG_CHANGE shows a progress dialog, and
	 * the other codes redraw part or all of the screen.
	 */
	public static final int UI_MESSAGE_CREATEUI = 1000;
	public static final int UI_MESSAGE_POPULATECHANNEL = 1001;
	public static final int UI_MESSAGE_DISABLEPROFILE = 1003;
	public static final int UI_MESSAGE_REFRESHLIST = 1004;
	public static final int UI_MESSAGE_REFRESHUI = 1005;
	public static final int UI_MESSAGE_MUTE_ICON_UPDATE = 1007;
	public static final int UI_MESSAGE_CONFIG_CHANGE = 1006;

	private View mainView = null;
	private Menu mainMenu = null;

	private Switch serviceButton = null;
	private TextView serviceTextView = null;

	private LinearLayout layoutButtons;
	private LinearLayout lineButtons;
	/**
	 * Static flag set to true at the end of each renderApplicationUI pass that has a main view.
	 */
	public static boolean loaded = false;

	private Button groupCallButton;

	private Button privateCallButton = null;

	/**
	 * Static, so it is shared across activity instances; showProgress opens a dialog only while
	 * this is true, and onResume, onPause and startApplication keep it current.
	 */
	private static boolean activityInFocus = false;

	/** TEActivity view pager section * */
	private static TEViewPager profileSwiper;
	/**
	 * The pager reference above is static so the static fragment class can move it from its left
	 * and right buttons; this count is what the adapter's getCount returns, refreshed from
	 * profileList only in the adapter constructor and in reset.
	 */
	static int numberOfProfiles = 0;

	/**
	 * Set by the switch's touch listener so the checked-change listener can tell a user toggle
	 * from the programmatic setChecked calls in renderServiceButton.
	 */
	private boolean isTouchedbyUser = false;

	/**
	 * Record a press that was seen, so that UP posts a release only after a matching press; they
	 * are cleared on release, on DISABLED and CLIENT_DISABLED, and by resetButtonPressFlag.
	 */
	private boolean gcButtonPressed = false;
	private boolean pcButtonPressed = false;

	/* State change dependent UI elements */
	/* Alert dialog or prefgress dialog */
	private Dialog pDialog;
	/**
	 * Guards adapter creation and clearing in the pager code and the isTouchedbyUser handshake of
	 * the service switch.
	 */
	private Object uiOperationLock = new Object();

	/** Call button on touch handler* */
	private View.OnTouchListener onTouchCallButton = new View.OnTouchListener() {

		// The last event accepted and its button, used to refuse a second button while the first
		// is held. Example: GC DOWN stores prevAction DOWN and lastPressedButton GC; a following
		// PC DOWN has a different view and prevAction is neither UP nor CANCEL, so it is consumed
		// and nothing is posted. MOVE events on GC also get stored, so they keep the block in
		// place.
		int prevAction = -1;
		View lastPressedButton = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the button run its own handling, such as its pressed look. When
			// the machine cannot start an operation, a DOWN shows the busy toast and is consumed
			// without updating prevAction or lastPressedButton.
			boolean returnValue = false;
			/** Pre screen the key pressed **/
			if (!TEStateMachine.getInstance().canInitiateOperation() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
				((SystemService) TEStateMachine.service).showToast(getResources().getString(R.string.toast_busy));
				returnValue = true;
			} else if ((lastPressedButton != null) && (prevAction != MotionEvent.ACTION_CANCEL)
					&& (prevAction != MotionEvent.ACTION_UP) && !lastPressedButton.equals(v)) {
				/** Do not accept second press with out release **/
				returnValue = true;
			} else {
				switch (v.getId()) {
				case R.id.buttonGC:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.te.inf("Group Call Button Pressed", Log.Module.ACT.name());
						gcButtonPressed = true;
						TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_PRESSED);
					} else if ((gcButtonPressed && event.getAction() == MotionEvent.ACTION_UP)
							|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
						// Reached on UP only after a recorded press, but on CANCEL even when no
						// press was recorded, so a cancelled gesture still posts a release.
						Log.te.inf("Group Call Button Released", Log.Module.ACT.name());
						gcButtonPressed = false;
						TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_RELEASED);
					}
					break;
				case R.id.buttonPC:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Log.te.inf("Private Call Button Pressed", Log.Module.ACT.name());
						pcButtonPressed = true;
						TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_PRESSED);
					} else if ((pcButtonPressed && event.getAction() == MotionEvent.ACTION_UP)
							|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
						Log.te.inf("Private Call Button Released", Log.Module.ACT.name());
						pcButtonPressed = false;
						TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_RELEASED);
					}
					break;
				default:
				}
				// Updated after every accepted event, MOVE included, and this is what the
				// second-press check above reads.
				lastPressedButton = v;
				prevAction = event.getAction();

			}
			return returnValue;
		}

	};

	/** API to send message to update the state of the application **/
	public void postMessage(final int message, final Message msg) {
		// Work goes through runOnUiThread because callers may be on the state machine's thread.
		// The switch reads msg.what, and codes it does not list do nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (msg.what) {
				case UI_MESSAGE_REFRESHUI:
				case UI_MESSAGE_CREATEUI:
				case UI_MESSAGE_DISABLEPROFILE:
					renderApplicationUI();
				// The three redraw codes have no break, so they fall into this case and every full
				// redraw also refreshes the mute item.
				case UI_MESSAGE_MUTE_ICON_UPDATE:
					updateMuteIcons();
					break;
				case UI_MESSAGE_REFRESHLIST:
					refreshCurrentList();
					break;
				case UI_MESSAGE_CONFIG_CHANGE:
					// Non-alert dialog with an empty title; showProgress skips it while the
					// activity is not in focus.
					showProgress("", getResources().getString(R.string.ui_progress_config_change), false);
					break;
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// onCreate runs on the UI thread, where runOnUiThread runs its Runnable at once, so
		// registration with the state machine is done before onCreate returns.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createApplication();
			}
		});
	}

	/**
	 * A null value makes renderProfileViewer build and attach a new adapter; clearProfiles and
	 * onDestroy set it back to null.
	 */
	ProfilesPageAdapter profileAdapter = null;

	/**
	 * Keeps the menu so updateMuteIcons can change the mute item later; until this runs, mainMenu
	 * is null and updateMuteIcons does nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		mainMenu = menu;
		updateMuteIcons();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		/** Prefilter the actions that will be sending to service **/
		if (!TEStateMachine.getInstance().canInitiateOperation()) {
			// While the machine is busy, every item, unknown ones too, is consumed by returning
			// true; the toast needs the service, so without it the tap is dropped in silence.
			if (TEStateMachine.service != null) {
				((SystemService) TEStateMachine.service).showToast(getResources().getString(R.string.toast_busy));
			}
		} else {
			switch (item.getItemId()) {
			case R.id.action_overflow:
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.action_mute:
				// The new mute value is the opposite of the current one, so each tap toggles it.
				boolean muted = !TEStateMachine.getInstance().isClientMutedFromUI();
				TEStateEvent muteEvent = TEStateEvent.MUTE;
				// The payload is stored on the shared MUTE enum constant itself just before the
				// event is posted.
				muteEvent.setData(muted);
				TEStateMachine.getInstance().postEvent(muteEvent);
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
			}

		}
		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so that showProgress opens no dialog while the activity is in the background.
		activityInFocus = false;
		Log.te.dbg2(Log.Module.ACT.name(), "Pausing Activity ");
	}

	@Override
	protected void onStart() {
		super.onStart();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startApplication();
			}
		});
	}

	@Override
	protected void onResume() {
		Log.te.dbg2(Log.Module.ACT.name(), "Resuming Activity..." + activityInFocus);
		// Set before the state replay below so that any dialog the replayed state asks for can be
		// shown.
		activityInFocus = true;
		super.onResume();
		// Replays the current state so the screen catches up with changes that came while it was
		// paused; before initialisation there is no state to replay.
		if (TEStateMachine.isInitialized()) {
			onStateChange(TEStateMachine.getCurrentState());
		}
	}

	@Override
	protected void onDestroy() {
		Log.te.dbg2(Log.Module.ACT.name(), "Destroying Activity...");
		// Unregistered first so the state machine stops calling back into an activity that is
		// being torn down.
		TEStateMachine.getInstance().unRegisterStateChangeListeners(this);
		TEStateMachine.getInstance().unregisterActivity();
		super.onDestroy();
		// The pager is static, so it is cleared here; renderProfileViewer and clearProfiles look
		// it up again from the next layout.
		if (profileSwiper != null) {
			profileSwiper.removeAllViews();
			profileSwiper = null;
		}
		mainMenu = null;
		mainView = null;
		serviceButton = null;
		serviceTextView = null;
		profileAdapter = null;
	}

	private void refreshCurrentList() {
		if (profileSwiper != null) {
			// Locks on the pager and asks the page now on screen, as recorded by setPrimaryItem,
			// to refresh and re-scroll its channel grid.
			synchronized (profileSwiper) {
				PagerAdapter adapter = profileSwiper.getAdapter();
				if (adapter != null) {
					ProfilePageFragments fg = (ProfilePageFragments) ((ProfilesPageAdapter) adapter).getCurrentPrimaryItem();
					if (fg != null) {
						fg.scrollList();
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key opens settings with request code 1 unless a call button is held while the
		// service exists; in that case the key is reported as not handled. In other cases it still
		// reaches super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isButtonPressed() && TEStateMachine.service != null) {
				return false;
			}
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivityForResult(intent, 1);
		}
		return super.onKeyDown(keyCode, event);

	}

	public boolean isButtonPressed() {
		return gcButtonPressed || pcButtonPressed;
	}

	public boolean isGCButtonPressed() {
		return gcButtonPressed;
	}

	public boolean isPCButtonPressed() {
		return pcButtonPressed;
	}

	/**
	 * Clears both press flags and cancels any pending long press on either button, so a later UP
	 * does not post a release.
	 */
	public void resetButtonPressFlag() {
		gcButtonPressed = false;
		pcButtonPressed = false;
		if (groupCallButton != null)
			groupCallButton.cancelLongPress();
		if (privateCallButton != null)
			privateCallButton.cancelLongPress();
	}

	private void updateMuteIcons() {
		/* Update the mute/unmute option */
		if (mainMenu != null) {
			MenuItem alertMenuItem = mainMenu.findItem(R.id.action_mute);
			if (alertMenuItem != null) {
				// The mute item is visible only when the profile's allowMuteFromUI is set.
				alertMenuItem.setVisible(WPhone.getProfile().getBoolean(ProfileConfigs.allowMuteFromUI));
				boolean muted = TEStateMachine.getInstance().isClientMutedFromUI();
				// Muted picks the ic_action_volume_muted icon with the app_nomute title; unmuted
				// picks ic_action_volume_on with app_muted.
				if (muted) {
					alertMenuItem.setIcon(R.drawable.ic_action_volume_muted);
					alertMenuItem.setTitle(R.string.app_nomute);
				} else {
					alertMenuItem.setIcon(R.drawable.ic_action_volume_on);
					alertMenuItem.setTitle(R.string.app_muted);
				}
				Log.te.dbg2(Log.Module.ACT.name(), "Mute Title: " + alertMenuItem.getTitle() + ", Client Muted: "
						+ muted);
			}
		}
	}

	@Override
	public void onStateChange(final TEState state) {
		// Marshalled to the UI thread because the state machine may call from its own thread; a
		// null state is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state != null) {

					Log.te.inf2(Log.Module.ACT.name(), "onStateChange received: new state : " + String.valueOf(state));
					switch (state) {
					case DISABLED:
						gcButtonPressed = false;
						pcButtonPressed = false;
						renderApplicationUI();
						break;
					// Besides the redraw, shows a non-cancelable alert whose back key closes the
					// activity, through showProgress.
					case CLIENT_DISABLED:
						gcButtonPressed = false;
						pcButtonPressed = false;
						renderApplicationUI();
						showProgress("PTTExpress", "PTTExpress is disabled. Please contact administrator to enable it.",
								true);

						break;
					// Call states only refresh and re-scroll the channel list instead of
					// rebuilding the whole screen.
					case GC_REPLYABLE_RECEIVING:
					case GC_LISTENONLY_RECEIVING:
					case GC_SENDING:
					case PC_RECEIVING:
					case PC_SENDING:
						refreshCurrentList();
						break;
					default:
						renderApplicationUI();
					}
				}
			}
		});
	}

	/* View setup section */
	void showProgress(String title, String message, boolean isAlert) {
		// Any open dialog is dismissed first, so at most one dialog is held in pDialog; when not
		// in focus, none is shown and pDialog stays null.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}

		if (pDialog == null && activityInFocus) {
			if (!isAlert) {
				pDialog = ProgressDialog.show(TEActivity.this, title, message);
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				pDialog = alertDialogBuilder.show();
				// For the alert, the back key dismisses it and finishes the activity; returning
				// false leaves the key for any later handling.
				pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							pDialog.dismiss();
							finish();
						}
						return false;
					}
				});
			}
			// Neither dialog can be closed by the user through cancel; the alert's back key is
			// handled by the listener above.
			pDialog.setCancelable(false);

		}
	}

	void dismissProgress() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
		// Cleared even when already null, so the next showProgress starts fresh.
		pDialog = null;
	}

	private void createApplication() {
		final String product = Build.MODEL;
		final String name = Build.MANUFACTURER;
		final String deviceName = Build.PRODUCT;

		android.util.Log.d("PTTLaunch" + Log.Module.TEI.name(), "Product name:" + product);
		android.util.Log.d("PTTLaunch" + Log.Module.TEI.name(), "Product name:" + name);
		android.util.Log.d("PTTLaunch" + Log.Module.TEI.name(), "Product name:" + deviceName);
		// A model or product of WT6000 gets landscape; any other device gets portrait.
		if (product.equalsIgnoreCase("WT6000") || deviceName.equalsIgnoreCase("WT6000")) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Hardware volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		TEStateMachine.getInstance().registerActivity(this);
		TEStateMachine.getInstance().registerStateChangeListeners(this);

	}

	private void startApplication() {

		Log.te.dbg2(Log.Module.ACT.name(), "Starting Application");

		// On first start the activity asks the state machine to initialise; once it is
		// initialised, the activity only marks itself in focus.
		if (!TEStateMachine.isInitialized()) {
			Log.te.dbg2(Log.Module.ACT.name(), "Posting Create State from Activity");
			TEStateMachine.getInstance().postEvent(TEStateEvent.ACTIVITY_INIT);

		} else {
			activityInFocus = true;
		}
		// Registration is repeated on every start, after the UI has been rendered.
		renderApplicationUI();
		/* Expose this activity object to the TEStateMachine */
		TEStateMachine.getInstance().registerActivity(this);
	}

	private void renderApplicationUI() {
		Log.te.dbg2(Log.Module.ACT.name(), "Rendering Application UI");

		// The layout is inflated once and kept for later redraws; onDestroy drops it.
		if (mainView == null) {
			mainView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_activity, null);
			setContentView(mainView);
		}

		// Locked on the activity so the render steps from different callers do not interleave.
		synchronized (TEActivity.this) {

			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setIcon(android.R.color.transparent);
			}

			if (mainView != null) {

				// Clearing sets profileAdapter to null, so the renderProfileViewer call below
				// builds a new adapter. When neither condition holds, the existing adapter is only
				// reset.
				if (TEStateMachine.isInitialized() || TEState.getCurrentState() == TEState.CLIENT_DISABLED) {
					dismissProgress();
					/* Clear the fragments in the view pager */
					clearProfiles();
				}
				// Rendered in the order service switch, call buttons, status text, profile pager.
				renderServiceButton();
				renderCallButtons();
				renderServiceText();
				renderProfileViewer();
				loaded = true;

			}
		}
	}

	private void renderProfileViewer() {

		// Looked up only when the static reference is null, after onDestroy or on first render.
		if (profileSwiper == null) {
			profileSwiper = (TEViewPager) mainView.findViewById(R.id.pager);
		}

		if (profileSwiper != null) {
			synchronized (uiOperationLock) {
				try {
					// The page listener is attached only with a new adapter; scrolling or
					// selecting a page refreshes the UI of every cached fragment.
					if (profileAdapter == null) {
						profileAdapter = new ProfilesPageAdapter(getSupportFragmentManager());
						profileSwiper.setAdapter(profileAdapter);
						profileSwiper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrollStateChanged(int position) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								if (profileAdapter != null) {
									profileAdapter.updateUI();
								}
							}

							@Override
							public void onPageSelected(int position) {
								if (profileAdapter != null) {
									profileAdapter.notifyDataSetChanged();
									profileAdapter.updateUI();
								}
							}

						});

					} else {
						// reset rereads the profile count so getCount matches the current
						// profileList.
						profileAdapter.reset();
					}
				} catch (Exception e) {
					// A failure is logged, and the code below still works with whatever adapter is
					// attached to the pager.
					e.printStackTrace();
					Log.te.pe(e);
				}

				ProfilesPageAdapter adapter = (ProfilesPageAdapter) profileSwiper.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
					adapter.updateUI();

					profileSwiper.refreshDrawableState();

					/*
					 * Acquire the default profile ID and set the default
					 * profile
					 */
					int defaultProfileID = WPhone.getProfile().getInt(ApplicationConfigs.defaultProfileID);

					// profileList is a sparse array keyed by profile ID. Example: keys {3, 7, 9}
					// with default ID 7 give index 1, and page 1 is selected when the count is
					// above 1; a missing key gives a negative index and no page change.
					if (TEConfigurationManager.profileList != null) {
						int index = TEConfigurationManager.profileList.indexOfKey(defaultProfileID);
						if ((index >= 0) && profileSwiper.getAdapter().getCount() > index) {
							profileSwiper.setCurrentItem(index, true);
						}
					}

					// Paging is turned off while the service or client is disabled.
					TEState currentState = (TEState) TEState.getCurrentState();

					if (currentState != null) {
						switch (currentState) {
						case DISABLED:
							profileSwiper.setEnabled(false);
							break;
						case CLIENT_DISABLED:
							profileSwiper.setEnabled(false);
							break;
						default:
							profileSwiper.setEnabled(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Drops every page view and the adapter reference under the UI lock, so the next
	 * renderProfileViewer starts over.
	 */
	private void clearProfiles() {
		synchronized (uiOperationLock) {
			if (profileSwiper == null) {
				profileSwiper = (TEViewPager) mainView.findViewById(R.id.pager);
			}

			if (profileSwiper != null) {
				profileSwiper.removeAllViews();
				profileAdapter = null;
				profileSwiper.refreshDrawableState();
			}
		}
	}

	/* Hooking up the UI controls */
	private void renderServiceText() {
		// A null state leaves the text as it was; NOWIFI, the two disabled states and every other
		// state each pick their own string.
		TEState currentState = (TEState) TEState.getCurrentState();
		if (serviceTextView == null) {
			serviceTextView = (TextView) mainView.findViewById(R.id.txtService);
		}

		if (serviceTextView != null) {
			if (currentState != null) {
				switch (currentState) {
				case NOWIFI:
					serviceTextView.setText(getResources().getString(R.string.service_nowifi));
					break;
				case DISABLED:
				case CLIENT_DISABLED:
					serviceTextView.setText(getResources().getString(R.string.service_disabled));
					break;
				default:
					serviceTextView.setText(getResources().getString(R.string.service_enabled));
					break;
				}
			}

		}
	}

	private void renderServiceButton() {
		if (serviceButton == null) {
			serviceButton = (Switch) mainView.findViewById(R.id.tbService);
		}
		if (serviceButton != null) {

			// Listeners are attached again on every render; the touch flag marks only the next
			// checked change as coming from the user.
			serviceButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					synchronized (uiOperationLock) {
						isTouchedbyUser = true;
					}
					return false;
				}
			});

			serviceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					synchronized (uiOperationLock) {
						// The flag is consumed here, so the revert setChecked below calls this
						// listener again but finds the flag false and does nothing.
						if (isTouchedbyUser) {
							isTouchedbyUser = false;
							/** Prefilter the actions that will be sending to service **/

							if (!TEStateMachine.getInstance().canInitiateOperation()) {
								((SystemService) TEStateMachine.service).showToast(getResources().getString(
										R.string.toast_busy));
								/* Put back the state of the button */
								{
									// Puts the switch back to its earlier position and restores
									// its thumb drawable when the machine is busy.
									serviceButton.setChecked(!isChecked);
									serviceButton.setThumbDrawable(getResources().getDrawable(R.drawable.drag_states));
								}
							} else {
								// The switch stays disabled until a later render enables it again
								// according to the profile lock.
								serviceButton.setEnabled(false);
								if (v.isChecked()) {

									TEStateMachine.getInstance().postEvent(TEStateEvent.ENABLE);

								} else {
									TEStateMachine.getInstance().postEvent(TEStateEvent.DISABLE);
								}
								// The pager follows the switch, so profiles cannot be paged while
								// the service is turned off.
								if (profileSwiper != null) {
									profileSwiper.setEnabled(serviceButton.isChecked());
								}
							}
						}
					}
				}
			});

			/*
			 * Pre check all the disable fields before enabling the service
			 * button
			 */
			synchronized (uiOperationLock) {
				// disablePTTClient forces the switch off and locked; otherwise it is on unless the
				// state is DISABLED or CLIENT_DISABLED, and locked only by pttClientStatusUILock.
				if (WPhone.getProfile().getBoolean(ApplicationConfigs.disablePTTClient)) {
					serviceButton.setEnabled(false);
					serviceButton.setChecked(false);
				} else {
					TEState currentState = (TEState) TEState.getCurrentState();
					if (currentState != null) {
						switch (currentState) {
						case DISABLED:
							serviceButton.setChecked(false);
							break;
						case CLIENT_DISABLED:
							serviceButton.setChecked(false);
							break;
						default:
							serviceButton.setChecked(true);
							break;
						}
					}
					serviceButton.setEnabled(!WPhone.getProfile().getBoolean(ProfileConfigs.pttClientStatusUILock));
				}
			}
		}
	}

	private void renderCallButtons() {

		if (mainView != null) {

			if (layoutButtons == null) {
				layoutButtons = (LinearLayout) mainView.findViewById(R.id.layoutButtons);
			}

			if (lineButtons == null) {
				lineButtons = (LinearLayout) mainView.findViewById(R.id.softbuttonline);
			}

			// A value of 0 shows the on-screen call buttons; any other value hides both button
			// layouts.
			int callKeyConfiguration = WPhone.getProfile().getInt(ProfileConfigs.callKeyConfiguration);
			if (callKeyConfiguration == 0) {
				layoutButtons.setVisibility(View.VISIBLE);
				lineButtons.setVisibility(View.VISIBLE);
				if (groupCallButton == null) {
					groupCallButton = (Button) mainView.findViewById(R.id.buttonGC);
				}

				if (privateCallButton == null) {
					privateCallButton = (Button) mainView.findViewById(R.id.buttonPC);
				}

				// The private call button is removed from the layout when the profile disables
				// private calls.
				if (WPhone.getProfile().getBoolean(ProfileConfigs.disablePrivateCall)) {
					privateCallButton.setVisibility(View.GONE);
				} else {
					privateCallButton.setVisibility(View.VISIBLE);
				}

				// Both buttons share one touch listener, which is what lets it refuse a press on
				// one while the other is held.
				groupCallButton.setOnTouchListener(onTouchCallButton);
				privateCallButton.setOnTouchListener(onTouchCallButton);

				// Call buttons are disabled while the service or client is disabled.
				if ((TEState.getCurrentState() == TEState.DISABLED)
						|| (TEState.getCurrentState() == TEState.CLIENT_DISABLED)) {
					groupCallButton.setEnabled(false);
					privateCallButton.setEnabled(false);
				} else {
					groupCallButton.setEnabled(true);
					privateCallButton.setEnabled(true);
				}
			} else {
				layoutButtons.setVisibility(View.GONE);
				lineButtons.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One page per profileList entry; fragments are cached in map by position so updateUI can
	 * refresh those still alive.
	 */
	class ProfilesPageAdapter extends FragmentStatePagerAdapter {

		private Fragment currentPrimaryItem = null;

		SparseArray<ProfilePageFragments> map = new SparseArray<ProfilePageFragments>();

		public ProfilesPageAdapter(FragmentManager fm) {
			super(fm);
			// Reads profileList.size(), so profileList must be non-null when an adapter is built.
			numberOfProfiles = TEConfigurationManager.profileList.size();
		}

		@Override
		protected void finalize() throws Throwable {
			if (map != null) {
				map.clear();
			}
			map = null;
			super.finalize();
		}

		public Fragment getCurrentPrimaryItem() {
			return this.currentPrimaryItem;
		}

		public void reset() {
			numberOfProfiles = TEConfigurationManager.profileList.size();
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int index) {
			// A cached fragment is reused; a new one carries its position as the "Index" argument,
			// which onCreateView reads.
			ProfilePageFragments fg = map.get(index);
			if (fg == null) {

				fg = new ProfilePageFragments();
				Bundle args = new Bundle();
				args.putInt("Index", index);
				fg.setArguments(args);
				map.put(index, fg);
			}

			return fg;

		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the page on screen for refreshCurrentList.
			this.currentPrimaryItem = (Fragment) object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the cache entry keeps updateUI from touching fragments whose pages were
			// destroyed.
			map.remove(position);
		}

		@Override
		public int getCount() {
			// Returns the static count, which changes only in the constructor or reset.
			return numberOfProfiles;
		}

		/**
		 * Walks the cache by key and rebuilds each fragment's UI; fragments without a view skip
		 * the work inside createFragmentUI.
		 */
		public void updateUI() {
			int key;
			ProfilePageFragments fg;
			for (int i = 0; i < map.size(); i++) {
				key = map.keyAt(i);
				fg = map.get(key);
				fg.createFragmentUI();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no titles.
			return "";
		}

	}

	/**
	 * One profile page: name, left and right arrows, an enable checkbox and a channel grid. The
	 * page index from the arguments maps to a profile ID through profileList.keyAt.
	 */
	public static class ProfilePageFragments extends Fragment {

		private TextView profileName;
		private Button leftButton;
		private Button rightButton;
		TEChannelManager channelManager;
		boolean enabledState = false;
		View rootView;
		private int index = -1;
		private int profileID;

		private GridView channelView;

		private ItemClickListener channelSelectListener = null;
		private CheckBox profileEnable;
		private View.OnClickListener profileEnableCL;

		/** Temp saved instance state to assist with configuration change **/
		private Bundle savedInstanceState;

		/**
		 * Drops view references so the next onCreateView inflates fresh.
		 */
		@Override
		public void onDestroyView() {
			cleanUp();
			super.onDestroyView();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Runs onCreateView again with the current view as container; if rootView is still set
			// it is not inflated again, and only createFragmentUI re-runs.
			onCreateView(inflater, (ViewGroup) getView(), savedInstanceState);
			Log.te.dbg2(Log.Module.ACT.name(), "Orientation changed!!! Reseting the Fragment!!");
		}

		/**
		 * Nulls every cached view and listener so each lookup is repeated against the next root
		 * view.
		 */
		private void cleanUp() {
			rootView = null;
			profileEnableCL = null;
			channelSelectListener = null;
			leftButton = null;
			rightButton = null;
			profileEnable = null;
			profileName = null;
			channelView = null;
		}

		/**
		 * Picks the grid position to show: the channel being received during a group receive, then
		 * the current channel, then the first home channel.
		 */
		public void scrollList() {

			if (rootView != null) {
				if (channelView == null) {
					channelView = (GridView) rootView.findViewById(R.id.TalkGroupList);
				}

				if (channelView != null) {

					if (channelView.getAdapter() != null) {

						((TEChannelListAdapter) channelView.getAdapter()).notifyDataSetChanged();
						// scroll marks that a channel was found and i holds its position.
						boolean scroll = false;
						int i = 0;
						TEChannelListAdapter adapter = (TEChannelListAdapter) channelView.getAdapter();
						if (adapter != null) {
							// Try the channel on received first
							if (((TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) || (TEStateMachine
									.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING))) {
								TEChannel channel = TEStateMachine.getInstance().channelOnReceived;
								i = adapter.getItemIndex(channel);
								if (i != -1) {
									scroll = true;
								}

							}

							TEChannel channel;
							if (!scroll) {
								channel = TEStateMachine.getCurrentChannel();
								if (channel != null) {
									i = adapter.getItemIndex(channel);

									if (i != -1) {
										scroll = true;
									}
								}
							}
							// Counts channels up to the first home channel. Example: [A, B(home),
							// C] gives 1, so B is shown; with no home channel the count equals the
							// list size and fails the bound check below, so nothing scrolls.
							if (!scroll) {
								ArrayList<TEChannel> channelList = adapter.getChannels();
								int count = 0;

								for (TEChannel c : channelList) {
									if (c.isHomeChannel()) {
										break;
									}
									count++;
								}
								i = count;
							}
							// Bounds the position so smoothScrollToPosition and setSelection get
							// only valid indexes.
							if (i < channelView.getAdapter().getCount()) {
								channelView.smoothScrollToPosition(i);
								channelView.setSelection(i);
							}
						}
					}

				}
			}
		}

		@Override
		public String toString() {
			return (" Page indexed " + index);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
			// A missing argument defaults to page 0; keyAt turns the page position into its
			// profile ID.
			index = getArguments().getInt("Index", 0);
			profileID = TEConfigurationManager.profileList.keyAt(index);

			// Inflated only once per root view; after cleanUp the next call inflates again.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.main, container, false);
			}
			if (rootView == null) {
				return null;
			} else {
				Log.te.dbg2(Log.Module.ACT.name(), "On Create View Called!!!!");
				createFragmentUI();
				return rootView;
			}
		}

		void createLeftRightButtons() {
			if (rootView != null) {
				if (leftButton == null) {
					leftButton = (Button) rootView.findViewById(R.id.left);
				}
				if (rightButton == null) {
					rightButton = (Button) rootView.findViewById(R.id.right);
				}

				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);

				/* Hide the left and right buttons at the ends of the profile list */
				int numberOfProfiles = TEConfigurationManager.profileList.size();
				// With a single profile both arrows are hidden; otherwise the first page hides
				// left and the last hides right. Example: 3 profiles, index 2 hides right only.
				if (numberOfProfiles == 1) {
					leftButton.setVisibility(View.GONE);
					rightButton.setVisibility(View.GONE);
				} else {
					if (index == 0) {
						leftButton.setVisibility(View.GONE);
					} else if (index == (numberOfProfiles - 1)) {
						rightButton.setVisibility(View.GONE);
					}
					// When the profile forbids switching from the UI, both arrows are hidden
					// whatever the position.
					if (WPhone.getProfile().getBoolean(ApplicationConfigs.allowProfileSwitchFromUI) == false) {
						leftButton.setVisibility(View.GONE);
						rightButton.setVisibility(View.GONE);

					}

					// Arrows move the static pager one page from this fragment's index.
					leftButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							profileSwiper.setCurrentItem(index - 1, true);
						}
					});
					rightButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							profileSwiper.setCurrentItem(index + 1, true);
						}
					});
				}
			}
		}

		private void createFragmentUI() {
			if (rootView != null) {
				if (profileName == null) {
					profileName = (TextView) rootView.findViewById(R.id.profileName);
				}

				// Skipped when profileList is empty or has no entry for this profile ID; the name
				// is set only if the entry has one.
				if (TEConfigurationManager.profileList.size() != 0) {
					HashMap<ProfileConfigs, String> currentProfileList = TEConfigurationManager.profileList
							.get(profileID);

					if (currentProfileList != null) {
						String value = currentProfileList.get(ProfileConfigs.profileName);
						if (value != null) {
							profileName.setText(value);
						}

						createLeftRightButtons();
						createEnableCheckbox();
						createChannels();

					}
				}

			}
		}

		private void createChannels() {

			if (rootView != null) {
				if (channelView == null) {
					channelView = (GridView) rootView.findViewById(R.id.TalkGroupList);
				}

				// Channels come from the channel manager for this page's profile; a null list
				// leaves the grid untouched.
				channelManager = TEChannelManager.getInstance();
				ArrayList<TEChannel> list = channelManager.getChannelList(profileID);

				if (list != null) {
					// The adapter is created once and on later calls only reset to this profile.
					if (channelView.getAdapter() == null) {
						TEChannelListAdapter channelListAdapter = new TEChannelListAdapter(getActivity(), profileID);
						channelView.setAdapter(channelListAdapter);
					} else {
						((TEChannelListAdapter) channelView.getAdapter()).resetList(profileID);
					}

					/* Two columns only when no channel has a name */
					boolean twoGrids = true;
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getName() != null) {
							if (list.get(i).getName().length() > 0) {
								twoGrids = false;
							}
						}

					}

					if (channelSelectListener == null) {
						channelSelectListener = new ItemClickListener();
					}
					channelView.setOnItemClickListener(channelSelectListener);

					boolean isThisSelectedProfile = false;

					if (TEChannelManager.getCurrentProfileID() == profileID) {
						isThisSelectedProfile = true;
					}
					// The grid accepts taps only when channel switching is allowed, this page is
					// the current profile, and the service is not disabled.
					if ((WPhone.getProfile().getBoolean(ProfileConfigs.allowChannelSwitchFromUI))
							&& isThisSelectedProfile
							&& (TEState.getCurrentState() != TEState.DISABLED)
							&& (TEState.getCurrentState() != TEState.CLIENT_DISABLED)) {
						channelView.setEnabled(true);
					} else {
						channelView.setEnabled(false);
					}

					channelView.setNumColumns((twoGrids) ? 2 : 1);
					// Single choice, so one channel at a time shows as selected.
					channelView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// Scrolls once the adapter and columns are set, so the chosen channel is in
					// view.
					scrollList();

				}
			}

		}

		private void createEnableCheckbox() {
			if (rootView != null) {
				if (profileEnable == null) {
					profileEnable = (CheckBox) rootView.findViewById(R.id.enable);
				}
				// The checkbox is hidden when switching is forbidden, when there are fewer than 2
				// profiles, or while disabled; otherwise it is checked and locked on the current
				// profile, and unchecked and enabled on the others.
				int numberOfProfiles = TEConfigurationManager.profileList.size();
				TEState currentState = (TEState) TEState.getCurrentState();

				/* enable the profile enable button */
				if (!WPhone.getProfile().getBoolean(ApplicationConfigs.allowProfileSwitchFromUI)
						|| (numberOfProfiles < 2) || (currentState == TEState.DISABLED)
						|| (currentState == TEState.CLIENT_DISABLED)) {
					profileEnable.setVisibility(View.GONE);
				} else {
					profileEnable.setVisibility(View.VISIBLE);

					profileEnable.setOnClickListener(profileSelectListener());
					boolean isThisSelectedProfile = false;

					if (TEChannelManager.getCurrentProfileID() == profileID) {
						isThisSelectedProfile = true;
					}

					profileEnable.setEnabled(!isThisSelectedProfile);
					profileEnable.setChecked(isThisSelectedProfile);

				}
			}
		}

		private View.OnClickListener profileSelectListener() {

			// Created lazily and reused; cleanUp drops it along with the views.
			if (profileEnableCL == null) {
				profileEnableCL = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When busy, the tap is undone by unchecking the box and a busy toast is
						// shown.
						if (!TEStateMachine.getInstance().canInitiateOperation()) {
							((SystemService) TEStateMachine.service).showToast(getResources().getString(
									R.string.toast_busy));
							/* Put back the state of the button */
							((CheckBox) v).setChecked(false);

						} else {
							boolean isChecked = ((CheckBox) v).isChecked();
							Log.te.dbg("Profile getting clicked Index is " + isChecked);
							if (isChecked) {
								// The switch request is posted from an AsyncTask background
								// thread, and its payload is stored on the shared enum constant.
								new AsyncTask() {

									@Override
									protected Object doInBackground(Object... params) {
										TEStateEvent profileSwitchRequest = TEStateEvent.PROFILE_SWITCH_REQUEST;
										profileSwitchRequest.setData(profileID);
										TEStateMachine.getInstance().postEvent(profileSwitchRequest);
										enabledState = true;
										return null;
									}

								}.execute();
								// A checked box is disabled at once so it cannot be unchecked
								// before the switch takes effect.
								v.setEnabled(false);
							} else {
								v.setEnabled(true);
							}
							// The grid is rebuilt afterwards, so its enabled state follows
							// whatever profile is current at that moment.
							createChannels();
						}
					}
				};
			}
			return profileEnableCL;
		}

		/**
		 * Each resume refreshes the page from current configuration and state.
		 */
		@Override
		public void onResume() {
			super.onResume();
			createFragmentUI();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			cleanUp();
		}

		/** Channel selection list click listener **/
		class ItemClickListener implements AdapterView.OnItemClickListener {

			/**
			 * Synchronized on this listener, and each fragment creates its own; when not busy, the
			 * channel at the tapped position is posted as an ALTERNATIVE_CHANNEL_SWITCH_REQUEST
			 * payload.
			 */
			@Override
			synchronized public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {

				if (!TEStateMachine.getInstance().canInitiateOperation()) {
					((SystemService) TEStateMachine.service)
							.showToast(getResources().getString(R.string.toast_busy));

				} else {
					TEChannelListAdapter adapter = (TEChannelListAdapter) parent.getAdapter();
					final TEChannel channel = adapter.getItem(position);

					TEStateEvent alternativeChannelSwitchRequest = TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST;
					alternativeChannelSwitchRequest.setData(channel);
					TEStateMachine.getInstance().postEvent(alternativeChannelSwitchRequest);
				}
			}
		}
	}

}
