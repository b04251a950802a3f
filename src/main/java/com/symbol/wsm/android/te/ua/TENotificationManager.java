/*
 * Keeps one ongoing status-bar notification in step with the PTT client. The manager registers as
 * a state-change listener when constructed and rebuilds the notification on each state change, and
 * two static methods redraw it for channel events. Each path picks an icon from the channel number
 * and whether a call is active. Coexistence, no-Wi-Fi and UI mute can replace that icon, with mute
 * checked last. The result goes through createNotificationObject, which skips content already
 * shown. The context and the shown content live in static fields, so a constructor must have run
 * before any static method touches context.
 */
package com.symbol.wsm.android.te.ua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration;
import com.symbol.pttexpress.R;
import com.symbol.pttexpress.TEActivity;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.Log;

public class TENotificationManager implements StateChangeListener {
	/**
	 * Overwritten by each new instance; every static method reads it.
	 */
	static Context context;
	/**
	 * Together with the two fields below, this records what was last posted so that an identical
	 * repost is suppressed; an icon of -1 means nothing is shown.
	 */
	static String currentlyShownText = "";
	static int currentlyShownIcon = -1;
	static String currentlyShownProfile = "";

	/**
	 * Registration happens only if the state machine instance exists; otherwise this object never
	 * receives onStateChange.
	 */
	public TENotificationManager(Context _context)
	{
		context = _context;
		TEStateMachine tesm = TEStateMachine.getInstance();
		if(tesm != null)
			tesm.registerStateChangeListeners(this);
	}

    public String toString()
    {
        return "Icon = " + currentlyShownIcon + ", currentlyShownText = " + currentlyShownText;
    }

	/**
	 * Always uses id 0, so each post replaces the previous notification instead of adding another.
	 * A null argument means the content is unchanged.
	 */
	private static synchronized void postNotification(Notification notification) {
		if (notification == null)
			return;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Falls back to the current profile's home channel when channel is null, and posts nothing
	 * when no channel is found or the client is disabled.
	 */
	public static void postNotificationForChannel(TEChannel channel) {

		if (TEState.getCurrentState() == TEState.CLIENT_DISABLED) {
			return;
		}

        if (channel == null)
        {
            channel = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);
        }
        if (channel == null)
        {
            return;
        }

		// The text names the channel passed in, or the home channel, while the icon below may come
		// from the received channel.
		String notificationText = context.getResources().getString(
				R.string.notification_activeon)
				+ " " + channel.getId() + (channel.getName() != null && channel.getName().length() != 0 ? " - " + channel.getName() : "");
		int iconId = -1;

		// while receiving, notify for the channel the call came in on
		if ((TEStateMachine.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING
				|| TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING)
					&& TEStateMachine.getInstance().channelOnReceived != null) {
			// From here on, the icon follows the receiving channel, while the text built above
			// keeps the original one.
			channel = TEStateMachine.getInstance().channelOnReceived;
		}

        if (channel != null)
        {      
            // True only when this channel is sending in GC_SENDING or receiving in a receive
            // state. Example: channel 12 receiving in GC_REPLYABLE_RECEIVING gets the conversation
            // icon, and in any other case the idle icon.
            boolean isCurrRxOrTx = (channel.isOnCallInitiated() && TEState.getCurrentState() == TEState.GC_SENDING)
                    || (channel.isOnCallReceived() && (TEState.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || TEState
                            .getCurrentState() == TEState.GC_REPLYABLE_RECEIVING));

            iconId = getResourceIconID(channel.getId(), !isCurrRxOrTx);

            if(TEStateMachine.getInstance().isCoexisting() && TEState.getCurrentState() != TEState.DISABLED)
                iconId = R.drawable.sicon_preempted;
            
            // No Wi-Fi replaces the text as well as the icon.
            if(TEState.getCurrentState() == TEState.NOWIFI)
            {
               	iconId = R.drawable.sicon_nowifi;
               	notificationText = context.getResources().getString(R.string.notification_nowifi);
            }
           
        	// Checked last, so mute wins over the preempted and no-Wi-Fi icons unless the state is
        	// DISABLED.
        	if(TEStateMachine.getInstance().isClientMutedFromUI() && TEState.getCurrentState() != TEState.DISABLED)
        		iconId = R.drawable.sicon_mute;
        	
            Log.te.dbg2(Log.Module.NOT.name()," Posting notification for channel change "
                    + iconId + " :: " + (iconId == R.drawable.sicon_mute));

            postNotification(createNotificationObject(iconId, notificationText));
        }

	}

	/**
	 * Chooses a channel in this order: the state machine's current channel, then the active home,
	 * then the profile's home channel; if all are null, nothing is posted.
	 */
	public static void postNotificationForChannelChange()
	{
		if (TEState.getCurrentState() == TEState.CLIENT_DISABLED)
		{
			return;
		}

		TEChannel currentChannel = TEStateMachine.currentChannel;

		if (currentChannel == null) {			
		    currentChannel = TEStateMachine.getInstance().getActiveHome();
		    if(currentChannel == null)
                currentChannel = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);
		}
		
        if (currentChannel == null)
        {
            return;
        }
		
        String notificationText = context.getResources().getString(R.string.notification_activeon)
                + " " + currentChannel.getId() + (currentChannel.getName() != null && currentChannel.getName().length() != 0 ? " - " + currentChannel.getName() : "");
        
        // The text names currentChannel, while the icon may follow the channel the call came in
        // on.
        TEChannel chOnReceived = currentChannel;

		// while receiving, notify for the channel the call came in on
		if ((TEStateMachine.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING
				|| TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING)
				&& TEStateMachine.getInstance().channelOnReceived != null)
		{
		    chOnReceived = TEStateMachine.getInstance().channelOnReceived;        
		}
		
		
		if (chOnReceived != null)
		{
		    // Here the idle flag comes from the channel's own call flags rather than from the
		    // current state.
		    int iconId = getResourceIconID(chOnReceived.getId(),
                    (!chOnReceived.isOnCallReceived() && !chOnReceived.isOnCallInitiated()));

            if(TEStateMachine.getInstance().isCoexisting() && TEState.getCurrentState() != TEState.DISABLED)
                iconId = R.drawable.sicon_preempted;
            
            if(TEState.getCurrentState() == TEState.NOWIFI)
            {
                iconId = R.drawable.sicon_nowifi;
                notificationText = context.getResources().getString(R.string.notification_nowifi);
            }
            
            if(TEStateMachine.getInstance().isClientMutedFromUI() && TEState.getCurrentState() != TEState.DISABLED)
                iconId = R.drawable.sicon_mute;
            
            Log.te.dbg2(Log.Module.NOT.name()," Posting notification " + iconId + " :: " + (iconId == R.drawable.sicon_mute));
			postNotification(createNotificationObject(iconId, notificationText));
		}

	}

	/**
	 * Returns null when icon, text (ignoring case) and profile line match what is shown, which
	 * makes postNotification a no-op.
	 */
	static Notification createNotificationObject(int iconId, String notificationText) {
		Notification rv = null;
	    String  profile = WPhone.getProfile()
       			.getStr(TEConfiguration.ProfileConfigs.profileName);
	    // Empty when the profile has no name, so an unnamed profile compares equal to an empty
	    // shown profile.
	    String profileSet = profile == null ? "" : "Profile : " + profile;
		if ((currentlyShownIcon ==  iconId) && notificationText.equalsIgnoreCase(currentlyShownText) && profileSet.equals(currentlyShownProfile)){
			//If existing notification has same content do not post new notification. 
			return null;
		}
		
		// Updated before building, so that the next call with the same content returns null.
		currentlyShownIcon = iconId;
		currentlyShownText = notificationText;
		currentlyShownProfile = profileSet;

		long when = System.currentTimeMillis();
		CharSequence contentTitle = context.getResources()
				.getText(R.string.app_name);			
		Intent notificationIntent = new Intent(context, TEActivity.class);


		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every post, and
		// tapping opens TEActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		// The collapsed view shows the profile line as content text, and the expanded inbox view
		// lists the profile, the status text and a blank line.
		rv = new Notification.InboxStyle(
		          new Notification.Builder(context)
		              .setContentTitle(contentTitle)
		              .setWhen(when)
					  .setContentIntent(contentIntent)
					  .setContentText(profileSet)
		              .setSmallIcon(iconId))
					  .addLine (profileSet)
					  .addLine (notificationText)
					  .addLine ("")
		              .build();		
		// FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
		rv.flags += Notification.FLAG_NO_CLEAR;
        Log.te.dbg2(Log.Module.NOT.name(), notificationText + " ::: " + iconId + "  State :: " + TEState.getCurrentState());
		return rv;
	}

	public void onStateChange(TEState newState) {
		// States with no case below, such as COEX, post this disabled icon with empty text.
		int iconId = R.drawable.sicon_disabled;
		String notificationText = "";
		TEChannel currentChannel = TEStateMachine.getCurrentChannel();
		switch (newState) {
		case CLIENT_DISABLED:
		case DISABLED:
			// The shown icon and text are reset so that the first post after re-enabling is not
			// suppressed as a duplicate.
			currentlyShownIcon = -1;
			currentlyShownText = "";
			// Cancel All notifications if disabled
			NotificationManager nMgr = (NotificationManager) WPhone.context
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has posted, not only id 0.
			nMgr.cancelAll();
			return;
		case GC_SENDING:
		{
		    // With no current or home channel, returns without posting.
		    if(currentChannel == null)
        	            currentChannel = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);
		    if(currentChannel != null)
        		{
		        iconId = getResourceIconID(currentChannel.getId(), false);
               			notificationText = context.getResources().getString(R.string.notification_callactiveon)
                                		+ " " + currentChannel.getId() + (currentChannel.getName() != null && currentChannel.getName().length() != 0 ? " - " + currentChannel.getName() : "");
        		}
			else
        	            return;
		}
		break;
		case PC_RECEIVING:
		case PC_SENDING:
		{
			// Private calls use one fixed icon and text whatever the channel.
			iconId = R.drawable.sicon_private;
			notificationText = context.getResources().getString(R.string.notification_private);
		}
		break;
		case GC_LISTENONLY_RECEIVING:
		case GC_REPLYABLE_RECEIVING:
		{
		    // Prefers the channel the call came in on; if that and the current channel are both
		    // null, nothing is posted.
		    if(TEStateMachine.getInstance().channelOnReceived != null)
		        currentChannel = TEStateMachine.getInstance().channelOnReceived;
		    if(currentChannel != null)
		    {
			iconId = getResourceIconID(currentChannel.getId(), false);
			notificationText = context.getResources().getString(R.string.notification_callactiveon)
                                 + " " + currentChannel.getId() + (currentChannel.getName() != null && currentChannel.getName().length() != 0 ? " - " + currentChannel.getName() : "");
		    }
		    else
		        return;
		}
		break;
		case GC_IDLE:
		case PC_IDLE:
		case PC_INITIATING:
		case IDLE: {
			if (currentChannel == null) {
            		currentChannel = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);

		}
			// If no channel is found, this case still posts the disabled icon with empty text.
			if (currentChannel != null) {
				iconId = getResourceIconID(currentChannel.getId(), true);
				notificationText = context.getResources().getString(R.string.notification_activeon)
				+ " " + currentChannel.getId() + (currentChannel.getName() != null && currentChannel.getName().length() != 0 ? " - " + currentChannel.getName() : "");
			}
		} break;
		case NOWIFI:
	    {
	        iconId = R.drawable.sicon_nowifi;
	        notificationText = context.getResources().getString(R.string.notification_nowifi);
	    } break;      
		default:
			break;
		}

		// Tests the global current state rather than newState, so the two can differ if they
		// diverge.
		if(TEStateMachine.getInstance().isCoexisting() && TEState.getCurrentState() != TEState.DISABLED)
            iconId = R.drawable.sicon_preempted;

		if(TEStateMachine.getInstance().isClientMutedFromUI() && TEState.getCurrentState() != TEState.DISABLED)
			iconId = R.drawable.sicon_mute;		
		
		Log.te.inf2(Log.Module.NOT.name(),"onStateChange: new state : " + newState + " processed." + " Is Client Muted ? " + TEStateMachine.getInstance().isClientMutedFromUI()
                + " Is icon mute? " + (iconId == R.drawable.sicon_mute) + " Is Coexisting ? " + TEStateMachine.getInstance().isCoexisting());
		
		postNotification(createNotificationObject(iconId, notificationText));
	}

	// each series counts up from its first icon in R's id order: 1, 10-19, 2, 20-29, 3, 30-32, 4-9
	private static int getResourceIconID(int id, boolean isIdle) {
		// Ids outside 1 to 32 (for example 0 or 40) get sicon_idle_1 even for an active call.
		int rv = R.drawable.sicon_idle_1;
		if (isIdle == true) {
			if (id == 1 || (id >= 10 && id < 20)) {
				// Example: id 1 gives sicon_idle_1 + 0, and id 12 gives sicon_idle_1 + 3.
				rv = R.drawable.sicon_idle_1 + (id == 1 ? 0 : id - 10 + 1);
			} else if (id == 2 || (id >= 20 && id < 30)) {
				rv = R.drawable.sicon_idle_2 + (id == 2 ? 0 : id - 20 + 1);
			} else if (id == 3 || (id >= 30 && id <= 32)) {
				rv = R.drawable.sicon_idle_3 + (id == 3 ? 0 : id - 30 + 1);
			} else if (id >= 4 && id < 10) {
				// Example: id 4 gives sicon_idle_4 + 0, and id 5 gives sicon_idle_4 + 1.
				rv = R.drawable.sicon_idle_4 + (id == 4 ? 0 : id - 4);
			}
		} else {
			if (id == 1 || (id >= 10 && id < 20)) {
				rv = R.drawable.sicon_conversation_1 + (id == 1 ? 0 : id - 10 + 1);
			} else if (id == 2 || (id >= 20 && id < 30)) {
				rv = R.drawable.sicon_conversation_2 + (id == 2 ? 0 : id - 20 + 1);
			} else if (id == 3 || (id >= 30 && id <= 32)) {
				rv = R.drawable.sicon_conversation_3 + (id == 3 ? 0 : id - 30 + 1);
			} else if (id >= 4 && id < 10) {
				rv = R.drawable.sicon_conversation_4 + (id == 4 ? 0 : id - 4);
			}
		}
		return rv;
	}

}
