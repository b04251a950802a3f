/*
 * Builds and keeps the channel lists of every configured profile from XML nodes, picks the current
 * profile, keeps one home channel per profile, starts and stops each channel's multicast
 * transport, and decides which channel's incoming call gets played. createTEChannels must run
 * first, since the scan, halt, reset and lookup methods all read channelProfileList and return
 * early or null while it is empty. Channels report call start and end through postEvent. Each
 * report is queued as an event and channel pair, and a background task drains the queue through
 * the synchronized processEvent. processEvent uses preemptChannelPlaying to accept or drop a call
 * start, and the two share currChannel, timeOfLastReceivedChannel and initialArbitrationDone. The
 * static currentProfileID and currentGCReceivingIP are read through static getters and changed by
 * changeProfile and processEvent.
 */
package com.symbol.channels;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.symbol.cec.android.tools.CDRLoger;
import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.pttexpress.TEActivity;
import com.symbol.service.SystemService;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TENotificationManager;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.TransportListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Of the methods here, postEvent, processEvent and resetData are marked as overrides. The other
 * public methods are called directly on the instance returned by getInstance.
 */
public class TEChannelManager implements EventProcessor {

	/**
	 * Set on the first getInstance call. The static changeProfile dereferences it, so getInstance
	 * must have run before that.
	 */
	static TEChannelManager instance;
	/**
	 * Assigned lazily on the first processEvent that handles an event. preemptChannelPlaying and
	 * stopGCCallReceive read it without assigning it.
	 */
	static TEStateMachine stateMachine;
	/**
	 * Maps each profile ID to its channels in XML order, with at most 32 per profile. It is
	 * replaced wholesale by every createTEChannels call.
	 */
	SparseArray<ArrayList<TEChannel>> channelProfileList;
	Context context;
	TransportListener transportListener;
	/**
	 * Held around transport start and stop in haltChannels, scanAllChannels and
	 * startMulticastTransport, so a halt and a scan never walk the list at the same time.
	 */
	LockerHelper channelLocker = new LockerHelper();
	/**
	 * Guards only add and poll on channelEventQueue. A producer is therefore never blocked by the
	 * long, synchronized processEvent.
	 */
	LockerHelper eventLocker = new LockerHelper();
	/**
	 * Each entry is the params array of one postEvent call, wrapped as a list: index 0 is the
	 * TEChannelEvent and index 1 is the TEChannel.
	 */
	Queue<List<Object>> channelEventQueue = new LinkedList<List<Object>>();
	/**
	 * Time in milliseconds of the last call start accepted by preemptChannelPlaying, or 0 when no
	 * call is playing. The 800 ms arbitration window is measured from it.
	 */
	long timeOfLastReceivedChannel = 0;
	/**
	 * Becomes true once the first-call arbitration has been won by the active home. It is cleared
	 * when more than 800 ms pass, when the playing call ends, and on resetData.
	 */
	boolean initialArbitrationDone = false;
	static String currentGCReceivingIP = ""; // ip of the group caller currently being received
	/**
	 * Selected profile; it starts at 1 until createTEChannels reads the saved default or
	 * changeProfile sets it.
	 */
	static int currentProfileID = 1;
	/**
	 * The channel whose audio processEvent is currently playing. It is separate from
	 * TEStateMachine.getCurrentChannel(), which getNextCurrentChannel reads into a local of the
	 * same name.
	 */
	TEChannel currChannel = null;

	/**
	 * This method returns the ip of the group caller currently being received.
	 * 
	 * @return ip of the current group caller, empty if none
	 */
	public static String getCurrentGCReceivingIP() {
		return currentGCReceivingIP;
	}

	public static TEChannelManager getInstance() {
		if (instance == null) {
			instance = new TEChannelManager();
		}
		return instance;
	}

	private TEChannelManager() {
	}

	/**
	 * Reads the saved default profile and rebuilds every profile's list. For each profile it
	 * checks that channel IDs are unique and within 1 to 32, then leaves exactly one home channel.
	 * Any XML or ID error returns false at once, keeping the profiles already put. Otherwise the
	 * result is false only when TEChannel.invalidValues was set, meaning a home had to be chosen
	 * or extra homes were demoted.
	 */
	public boolean createTEChannels(Context context) {
		
		int profileSize = TEConfigurationManager.profileList.size();
		this.context = context;
		currentProfileID = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.defaultProfileID);
		
		// Falls back to the first key in profileList when the saved profile ID is absent. For
		// example, a saved 5 with profiles keyed 1 and 3 becomes profileList.keyAt(0).
		if (TEConfigurationManager.profileList.get(currentProfileID) == null)
		{
			String errorString = " Couldn't find the profile id " + currentProfileID + 
					" in the profile list. Hence selecting "
					+ TEConfigurationManager.profileList.keyAt(0) + " as default profile. ";
			
			Log.te.err2("" + Log.Module.CHM, errorString);
			if (  TEStateMachine.service != null )
				((SystemService)TEStateMachine.service).showToast(errorString);
			
			currentProfileID = TEConfigurationManager.profileList.keyAt(0);
			
		}
				
		if ( ( channelProfileList != null ) && 
				( channelProfileList.size() > 0 ) )
			channelProfileList.clear();
		
		channelProfileList = new SparseArray<ArrayList<TEChannel>>();
		boolean returnValue = false;
		// Reused for every profile and cleared at the start of each pass, so the same channel ID
		// may appear in different profiles but not twice in one.
		ArrayList<Integer> channelIDlist = new ArrayList<Integer>();
		
		for (int index = 0; index < profileSize; index++) {
			
			ArrayList<TEChannel> channelList = new ArrayList<TEChannel>();
			
			// This local shadows the static currentProfileID. Inside the loop it names the profile
			// being built, while the static field stays the selected profile.
			int currentProfileID = TEConfigurationManager.profileList.keyAt(index);
			
			NodeList nodeList  = TEConfigurationManager.getChannelList(currentProfileID);

			if (nodeList == null|| nodeList.getLength() == 0) {
				Log.te.err2("" + Log.Module.CHM,
						" XML-Error: No Channel list found at "+currentProfileID);
				returnValue = false;
				return returnValue;
			}

			int channelSize = nodeList.getLength();
			// Caps the list at 32 entries, matching the 1 to 32 range that channel IDs must fall
			// in.
			if (channelSize > 32) {
				Log.te.err2("" + Log.Module.CHM, " XML-Error: Ignoring channels more than 32 from profile "
								+ currentProfileID
								+ "  length "
								+ channelSize);
				channelSize = 32;
			}
			
		    Log.te.dbg("Channel configuration for Profile : "+currentProfileID,""+Log.Module.CHM);
		    boolean foundMoreThanOneHomeChannels = false , foundHomeChannel = false;
		    
		    channelIDlist.clear();
			
			for (int i = 0; i < channelSize; i++) {
				
				TEChannel channel;
				try {
					// The TEChannel constructor parses the XML node, and any exception it throws
					// lands in the catch below, which makes the whole call return false.
					channel = new TEChannel(nodeList.item(i),this);
					channelList.add( channel );
					if ( channel.getId() <1 || channel.getId() >32  )
					{
						Log.te.err2("" + Log.Module.CHM, " XML-Error: Channel ID is " + channel.getId());
						throw new Exception("Channel Id range isn't proper");
					}
					if ( channelIDlist.contains(channel.getId()) )
					{
						Log.te.err2("" + Log.Module.CHM, " XML-Error: ------- Found more than one channels having same ID " 
								+ channel.getId() + " -------" );
						throw new Exception("Found more than 1 channels having same ID");
					}
					channelIDlist.add(channel.getId());
					// Set on the second home seen. With types home, alternative, home, the third
					// channel sets it, because foundHomeChannel is already true from the first.
					if ( foundHomeChannel && channel.isHomeChannel())
						foundMoreThanOneHomeChannels = true;
					
					if ( foundHomeChannel ||  channel.isHomeChannel())
						foundHomeChannel = true;
				} catch (Exception e) {
					Log.te.dbg2("" + Log.Module.CHM, "XML-Error: Error in creating Channel !!"+e.getMessage());
					return false;
				} 
			}
			
			// Stored before any home is chosen, because setNewHomeChannel looks up the profile's
			// existing home through channelProfileList.
			channelProfileList.put(currentProfileID,channelList);
			
			/*
			 * Start : Set Default Home XML Stuffs
			 */
			int defaultChannelNumber = WPhone.getProfile().getDefaultChannelID();      
			
			// The saved value is a 1-based position in channelList, not a channel ID. A value of 3
			// picks channelList.get(2). Each pass ends by storing -1 back at the end of the loop.
			if ( defaultChannelNumber != -1 )
			{
				Log.te.dbg2("" + Log.Module.CHM, " defaultChannelID is -1.. Setting new home channel!!");
				
				// Requires 1 to 32 and no more than the list size. With 5 channels a saved 6 is
				// rejected and the search for a home continues below.
				if ( ( defaultChannelNumber > 0 ) && (defaultChannelNumber < 33) && (defaultChannelNumber <= channelList.size()) )
				{
					TEChannel newHomeChannel = channelList.get(defaultChannelNumber-1);
					Log.te.dbg2("" + Log.Module.CHM, " Setting new home as " + newHomeChannel);				
					setNewHomeChannel(newHomeChannel, currentProfileID);
					foundHomeChannel = true;
				}
				else
				{
					Log.te.err2("" + Log.Module.CHM, "XML-Error: Default Channel ID from the old XML configuration is " 
									+defaultChannelNumber +"!!, which is out of range. Hence finding a suitable home!!");
				}
			}
			
			/*
			 * End : Set Default Home XML Stuffs
			 */
			
			if ( ! foundHomeChannel  ) // if home channel isn't present, set first alternative channel as home
			{
				Log.te.err2("" + Log.Module.CHM, "XML-Error: ---- setting home channel to first alternative channel -----");
				int cIndex = 0;
				// Finds the first channel of type alternative in list order. cIndex equal to the
				// list size means there is none.
				while ( cIndex < channelList.size() )
				{
					if ( channelList.get(cIndex).getChannelType() == Channel.ChannelType.alternative )
						break;
					cIndex++;
				}
				
				if ( cIndex < channelList.size() )
				{
					TEChannel channel = channelList.get(cIndex);
					
					// The message is appended to the shared TEChannel.errorString. Setting
					// invalidValues makes the final result false even though channels were built.
					TEChannel.errorString.append(	"Couldn't find home channel in profile " ).append(currentProfileID)
					.append(". Setting Channel id " ).append(channel.getId()).append(" as home.");
					setNewHomeChannel(channel , currentProfileID);
					TEChannel.invalidValues = true;
				}
				else
				{   
					Log.te.err2("" + Log.Module.CHM, "XML-Error: Couldn't find a suitable home channel to set.");
					TEChannel.invalidValues = false;
					return false;
				}
			}
			
			// Keeps the first home in list order. Each later home gets its XML type attribute
			// changed to Alternative and its channel type changed to match. writeConfig then saves
			// the edited nodes.
			if ( foundMoreThanOneHomeChannels )
			{
				String errorString = "Found more than 1 Home Channels in Profile ID " + currentProfileID;
				Log.te.err2("" + Log.Module.CHM, "XML-Error: " + errorString);
				TEChannel.errorString.append(errorString);
				TEChannel.invalidValues = true;
				
				int cIndex = 0;
				boolean isFirstHomeChannel = false;
				
				// keep the first home channel, turn the other ones into alternative channels
				while ( cIndex < channelList.size() )
				{
					TEChannel channel = channelList.get(cIndex);
					if ( channel.getChannelType() == Channel.ChannelType.home)
					{
						if (isFirstHomeChannel == false) 
						{
							isFirstHomeChannel = true;
						}
						else
						{
							Node xmlConfig = channel.getXmlConfig();
						    
							// A later home whose node, attributes or type attribute is missing is
							// left as a home.
							if (xmlConfig != null) {
								NamedNodeMap map = xmlConfig.getAttributes();

								if (map != null) {
									Node attribute = map.getNamedItem("type");

									if ( attribute != null )
									{
										attribute.setNodeValue("Alternative");
										channel.setChannelType(Channel.ChannelType.alternative);
									}
								}
							}
						}
					}
					cIndex++;
				}
				
				TEConfigurationManager.getInstance().writeConfig();
			}
		
			
			// Cleared after every profile, so a saved default channel number is applied in one
			// pass.
			WPhone.getProfile().setDefaultChannelID(-1);
		}

		channelIDlist.clear();
	
		// Reaching here means every profile built without an error, so invalidValues alone decides
		// the result.
		returnValue = ! TEChannel.invalidValues ;
		return returnValue;
	}

	public TransportListener getTransportListener() {
		return transportListener;
	}

	/*
	 * Compare 2 ipv4 addresses
	 */
	public static int compareIp(String ip_A, String ip_B) {

		int returnValue = 0;
		String ip_ATokens[] = ip_A.split("\\.");
		String ip_BTokens[] = ip_B.split("\\.");
		boolean isGreater = false, isLess = false;

		if (ip_ATokens.length != 4 || ip_BTokens.length != 4) {
			returnValue = 0;
			Log.te.wrn("Either ip_A=" + ip_A + " or ip_B=" + ip_B
					+ " is invalid! Return 0.", "TEA");
			return 0;
		}

		for (int index = 0; index < 4; index++) {
			if (Integer.parseInt(ip_ATokens[index]) > Integer
					.parseInt(ip_BTokens[index])) {
				isGreater = true;
				break;
			} else if (Integer.parseInt(ip_ATokens[index]) < Integer
					.parseInt(ip_BTokens[index])) {
				isLess = true;
				break;
			}
		}

		if (isGreater)
			returnValue = 1;
		else if (isLess)
			returnValue = -1;

		return returnValue;
	}

	/**
	 * This method returns the channel list based on the profile ID.
	 * 
	 * @param profileID
	 * @return the channel list, or null if there is none for the profile
	 */
	public ArrayList<TEChannel> getChannelList(int profileID)
	{
		ArrayList<TEChannel> channelList = null;
		
		// indexOfKey is checked first, so an unknown profile or an uninitialized map both give
		// null rather than an empty list.
		if ( ( channelProfileList != null ) && ( channelProfileList.indexOfKey(profileID) > -1 ) )
			channelList = channelProfileList.get(profileID);
		
		return channelList;
	}
	
	/**
	 * This method stops all the channels which are not in the preempted range Else if passed 'null', stops all the channels.
	 * 
	 * @param preemptionChannel
	 */
	public void haltChannels(TEChannel preemptionChannel) {

		if (channelProfileList == null || channelProfileList.size() == 0)
			return;

		channelLocker.lock();

		ArrayList<TEChannel> channelList = channelProfileList.get(getCurrentProfileID());

		int size = channelList.size();
		
		if ( preemptionChannel != null )
		{
			if (preemptionChannel.isPreemptor()) {
				TEChannel channel;
				int preemptionPriority = preemptionChannel.getPriority();
				for (int index = 0; index < size; index++) {
					channel = channelList.get(index);
					// Looked up on each pass, so a change of active home during the loop is seen
					// by the remaining channels.
					TEChannel activeHome = TEStateMachine.getInstance().getActiveHome();
					// keep channels of higher priority (lower value), the
					// preemption channel itself and the active home
					if ((channel.getPriority() < preemptionPriority)
							|| (preemptionChannel.equals(channel))
							|| (activeHome != null && channel.equals(activeHome)))
						continue;

					channelList.get(index).stopScanning();
				}
			}
		}
		else
		{ 	// if preemptionChannel is null, stop all channels
			for (int i = 0; i < size; i++) {
				channelList.get(i).stopScanning();
			}
		}

		channelLocker.unlock();
	}

	public void startMulticastTransport(TEChannel channel)
	{
		// Takes channelLocker so a start cannot overlap a running halt or scan.
		channelLocker.lock();
		  channel.startMulticastTransport() ;
		channelLocker.unlock();
	}
	/**
	 * this method scans all the channels. or the current home channel when "Scan
	 * only current Channel" is set to true
	 */
	public void scanAllChannels() {

		Log.te.dbg2(Log.Module.CHM.name(),
				" ------------- scan all channels ----------- ");
		if (channelProfileList == null || channelProfileList.size() == 0)
			return;

		channelLocker.lock();

		ArrayList<TEChannel> channelList = channelProfileList
				.get(getCurrentProfileID());
		for (TEChannel channel : channelList) {
			// With scanOnlyHome on, only the channel flagged as current starts its transport. This
			// is the channel setNewHomeChannel marks when it sets a home.
			if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.scanOnlyHome)) {
				if (channel.isCurrentChannel())
					channel.startMulticastTransport();
			} else
				channel.startMulticastTransport();
		}

		channelLocker.unlock();

	}

	/**
	 * This method halts all the channels and scans them again in the background
	 */
	public void restartSockets() {
		
		// Runs on a background task and returns at once. The halt and the scan each take
		// channelLocker separately, so other locked transport calls can run between them.
		new AsyncTask<Object, Object, Object>() {  
			
		@Override
		protected Object doInBackground(Object... args)
		{
			  haltChannels(null);
			  scanAllChannels();

			  return null;
		}
		}.execute();
		
	}

	/**
	 * This method clears all the Channels
	 */
	public void clearChannels() {

		// Empties the map but keeps the object, so halt, scan and reset then return early until
		// createTEChannels runs again.
		if (channelProfileList != null) {
			if (channelProfileList.size() > 0)
				channelProfileList.clear();
		}
	}

	/**
	 * this method reset all the channels ( multicast Transport only )
	 */
	public void resetAllChannels() {

		if (channelProfileList == null || channelProfileList.size() == 0)
			return;

		// Unlike halt and scan, this runs without channelLocker.
		ArrayList<TEChannel> channelList = channelProfileList.get(getCurrentProfileID());

		int size = channelList.size();

		for (int i = 0; i < size; i++)
			channelList.get(i).resetMulticastTransport();
	}

	/**
	 * this method sets the passed channel as Home
	 * 
	 * @param channel
	 *            to be set as Home
	 * @param profileID
	 *            profile of the channel
	 */
	public synchronized void setNewHomeChannel(TEChannel channel,int profileID ) {

		try {
			TEChannel currentHomeChannel = getHomeChannelFromCurrentProfile(profileID);

			if ( currentHomeChannel != null )
			{
				Node xmlConfig = currentHomeChannel.getXmlConfig();
				NamedNodeMap map = xmlConfig.getAttributes();
				Node attribute = map.getNamedItem("type");
				attribute.setNodeValue("Alternative");
				currentHomeChannel.setHomeChannel(false);
				currentHomeChannel.setCurrentChannel(false);
			}
			
			Node xmlConfig = channel.getXmlConfig();
			NamedNodeMap map = xmlConfig.getAttributes();
			Node attribute = map.getNamedItem("type");
			attribute.setNodeValue("Home");
			channel.setHomeChannel(true);
			channel.setCurrentChannel(true);
			TEConfigurationManager.getInstance().writeConfig();

		} catch (Exception e) {
			Log.te.dbg2(Log.Module.CHM.name(),
					" Error occured while saving new Home Channel " + e.getMessage() );
			return;
		}
		return;
	}

	public TEChannel getHomeChannelFromChannelList(ArrayList<TEChannel>channelList)
	{
		TEChannel retVal = null;
		
		// Returns the first home in list order. createTEChannels leaves at most one home per
		// profile unless a demotion failed.
		for (TEChannel channel : channelList ) {
			if (channel.isHomeChannel()) {
				retVal = channel;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * this method returns the configured Home Channel of the given profile, or
	 * of the current profile if -1 is passed
	 * 
	 * @return the home channel, or null if none is found
	 */
	public TEChannel getHomeChannelFromCurrentProfile(int profileID) {
		
		if ( channelProfileList == null )
			return null;
		
		ArrayList<TEChannel> channelList;
		
		// -1 means the current profile. Any other value is used as a profile key, and an unknown
		// key gives null.
		if ( profileID == -1 )
			channelList = channelProfileList.get(getCurrentProfileID());
		else
			channelList = channelProfileList.get(profileID);
		
		if ( channelList != null ) 
		{
			return getHomeChannelFromChannelList(channelList);
		}
		return null;
	}

	// get next channel to given channel in current profile
	public TEChannel getNextCurrentChannel() {
		// This local shadows the field and holds the state machine's selected channel, not the
		// playing one.
		TEChannel currChannel = TEStateMachine.getCurrentChannel();
		TEChannel nxtChannel = null;
		ArrayList<TEChannel> channelList;
		if (currChannel == null) {
			nxtChannel = getHomeChannelFromCurrentProfile(-1);
		} else if (channelProfileList != null) {
			channelList = channelProfileList.get(currentProfileID);
			// If the selected channel is not in the list, indexOf gives -1, so the search starts
			// from index 0.
			int cNum = channelList.indexOf(currChannel);
			cNum++;
			// Wraps around to the start. With 4 channels and the current one at index 3, cNum
			// becomes 4 and then 0, so the first channel is tried next.
			if (cNum >= channelList.size())
				cNum = 0;
			while (true) { // get next channel after current channel
				nxtChannel = channelList.get(cNum);
				if (nxtChannel == null) {
					cNum++;
					if (cNum >= channelList.size())
						cNum = 0;
					continue;
				}
				Channel.ChannelType chType = nxtChannel.getChannelType();
				// Only home or alternative channels can be selected. Other types are skipped and
				// the search keeps cycling.
				if (chType == Channel.ChannelType.alternative || chType == Channel.ChannelType.home)
					break;
				cNum++;
				if (cNum >= channelList.size())
					cNum = 0;
			}
		}
		return nxtChannel;
	}

	/* Change Profile ID */

	public static int getCurrentProfileID() {
		return currentProfileID;
	}

	// sets the current profile ID, saves it and switches to the home channel
	// of the new profile
	public static void changeProfile(int profileID) {
		Log.te.dbg2(Log.Module.CHM.name(), " Current profileID is been set to "
				+ profileID);
		// The activity is told about the previous profile only when the ID actually changes.
		// Saving, home switching and the UI refresh below run in either case.
		if (profileID !=  currentProfileID) {
			TEStateMachine.postMessageToActivity(
					TEActivity.UI_MESSAGE_DISABLEPROFILE,
					"previousProfile", 
					currentProfileID);
		}
		currentProfileID = profileID;
		/*
		 *  Saving in XML + Profile
		 */
		WPhone.getProfile().setParam(TEConfiguration.ApplicationConfigs.defaultProfileID,
				"" + currentProfileID);
		// The ID is stored both in the in-memory profile and in the XML application configuration,
		// and then writeConfig writes it out.
		TEConfigurationManager.getInstance().saveApplicationConfiguration(
				"" + TEConfiguration.ApplicationConfigs.defaultProfileID, "" + currentProfileID);
		
		TEConfigurationManager.getInstance().writeConfig();
		
		Log.te.dbg2(Log.Module.CHM.name(),
				" defaultProfileID in XML saved as : " + currentProfileID);
		// end save
		
		/*
		 *  Change current  Home channel of profile
		 */
		TEChannel newCurrentChannel = instance.getHomeChannelFromCurrentProfile(-1);
		// The new profile's home becomes the selected channel. This is null when the profile has
		// no list or no home.
		TEStateMachine.setCurrentChannel(newCurrentChannel);
		TENotificationManager.postNotificationForChannelChange();
		// Post message to activity
		TEStateMachine.postMessageToActivity(
				TEActivity.UI_MESSAGE_REFRESHUI, null, 0);
	}

	@Override
	public void postEvent(Object... params) {
		// Expects one TEChannelEvent as the first parameter and its channel as the second. Both are
		// queued together, since the event constant is shared by all channels. Each post starts a
		// background task to drain the queue.
		TEChannelEvent event = (TEChannelEvent) params[0];
		// The lock covers only the add, so posting never waits for a drain that is in progress.
		eventLocker.lock();
		channelEventQueue.add(Arrays.asList(params));
		Log.te.dbg2(Log.Module.CHM.name(), "Events in the queue "
				+ channelEventQueue.size() + " event:" + event + " Queue : "
				+ channelEventQueue);
		eventLocker.unlock();

		// One task per post. Because processEvent is synchronized, the tasks run one after
		// another, and a later task may find the queue already emptied by an earlier one.
		new AsyncTask<Object,Object,Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				processEvent();
				return null;
			}
		}.execute();
		
	}
	
	@Override
	public void resetData() {
		
		// Stops audio and resets the transport of the playing channel, then clears the arbitration
		// state. Queued events are only logged and stay in the queue.
		synchronized (this) {
			   if ( currChannel != null )
			   {
				   currChannel.haltAudio();
				   currChannel.resetMulticastTransport();
			   }
			   currChannel = null;
			   timeOfLastReceivedChannel = 0;
			   initialArbitrationDone = false;
			   Log.te.dbg2(Log.Module.CHM.name(), "Contents of Queue " +this.channelEventQueue );
			   return;
		   }
	}

	@Override
	public synchronized void processEvent() 
	{
			// Events are handled in arrival order. The isEmpty check runs outside eventLocker, and
			// the null check after poll covers a queue emptied in between.
			while (!this.channelEventQueue.isEmpty()) {
				
				eventLocker.lock();
				List<Object> posted = this.channelEventQueue.poll();
				eventLocker.unlock();
				
				if (posted == null)
					break;

				TEChannelEvent event = (TEChannelEvent) posted.get(0);
				TEChannel channel = (TEChannel) posted.get(1);
				// A missing channel stops this drain. Entries behind it stay queued for the next
				// task.
				if (channel == null)
					break;

				Log.te.dbg2(Log.Module.CHM.name(), "Processing Event : "
						+ event.toString() + " for channel " + channel.getId());
				if (stateMachine == null)
					stateMachine = TEStateMachine.getInstance();

				switch (event) {

				case INCOMING_CALL_START:

					// While the device is in any of these four states, a group call start is not
					// played and is marked on that channel's record as missed.
					if ((TEState.getCurrentState() == TEState.GC_SENDING)
							|| (TEState.getCurrentState() == TEState.PC_SENDING)
							|| (TEState.getCurrentState() == TEState.PC_RECEIVING)
							|| (TEState.getCurrentState() == TEState.PC_IDLE)) 
					{
						if ( channel.cdr != null )
						{
							channel.cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
							channel.cdr.setMissedCallReason(CDR.CDREndCallMode.PREEMPTED);
						}
						// Drop the packet and stop processing the queue
						return;
					}
					
					/*
					 *   Check for preemption
					 */
					if ( WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.scanOnlyHome) == false  )
					{

							if( ! preemptChannelPlaying(channel))
							{
								// have to ignore packts received on the channel, as its based on priority

								if ( channel.cdr != null )
								{
									channel.cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
									channel.cdr.setMissedCallReason(CDR.CDREndCallMode.PREEMPTED);
								}
							
								
								// The rejected event is dropped, and the drain goes on with the
								// next queued event.
								continue;
							}

					} // End : Check only home , if Off

					if ( ( currChannel != null ) && ( ! channel.equals(currChannel) ) )
					{
						currChannel.haltAudio();
						
						// Only the first preemption pauses the record. The packet counts stored
						// are the buffer totals minus the values the record already holds. For
						// example, 12 lost in the buffer against 5 already stored gives 7.
						if ((currChannel.cdr != null) && (currChannel.cdr.getCallState()!= CDR.CDRCallState.PAUSE))
						{
						    GCJitterBuffer buffer = currChannel.getBuffer();

						    currChannel.cdr.setCallState(CDR.CDRCallState.PAUSE);
						    currChannel.cdr.setEndCallMode(CDR.CDREndCallMode.PREEMPTED);
						    currChannel.cdr.setEndTime(buffer.getLastRecievedTime());
						    currChannel.cdr.setLostPackets(buffer.getLostPacket() - currChannel.cdr.getLostPackets());
						    currChannel.cdr.setReceivedPackets(buffer.getReceivedPacket() - currChannel.cdr.getReceivedPackets());
						    currChannel.cdr.setRecoveredPackets(buffer.getRecoveredPacket() - currChannel.cdr.getRecoveredPackets());

						    Log.te.dbg2(Log.Module.CDR.name(),buffer.toString());

						    CDRLoger.updateLog(currChannel.cdr);
						    
						    currChannel.cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
						    // A fresh start time is set so the segment after this pause is timed
						    // from now, with the record marked missed.
						    currChannel.cdr.setStartTime(System.currentTimeMillis());
						}								
					}
					currChannel = channel;
					currChannel.playAudio();
					
					if ( currChannel.cdr != null )
					{
						// A paused record means this channel was preempted earlier and is now
						// playing again. The paused segment is closed with counts worked out the
						// same way, then marked RESUME.
						if ( currChannel.cdr.getCallState()== CDR.CDRCallState.PAUSE)
						{
							GCJitterBuffer buffer = currChannel.getBuffer();

							currChannel.cdr.setEndCallMode(CDR.CDREndCallMode.PREEMPTED);
							currChannel.cdr.setEndTime(System.currentTimeMillis());
							currChannel.cdr.setLostPackets(buffer.getLostPacket() - currChannel.cdr.getLostPackets());
							currChannel.cdr.setReceivedPackets(buffer.getReceivedPacket() - currChannel.cdr.getReceivedPackets());
							currChannel.cdr.setRecoveredPackets(buffer.getRecoveredPacket() - currChannel.cdr.getRecoveredPackets());
							CDRLoger.updateLog(currChannel.cdr);

							currChannel.cdr.setCallState(CDR.CDRCallState.RESUME);
                            channel.cdr.setMissedCallReason(CDR.CDREndCallMode.NA);
						}
					}
						
						/*
						 * Start : Drop Packet Reasons logging := Muted and VoiceCoex
						 */
						if ( currChannel.cdr!= null )
						{
							// Audio has already been started by playAudio. Mute is checked before
							// voice coexistence, and only when neither applies is the call marked
							// played.
							if (TEStateMachine.isMuted()) 
							{
								currChannel.cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
								currChannel.cdr.setMissedCallReason(CDR.CDREndCallMode.MUTED);
							}
							else if (TEStateMachine.isCoexist()) 
							{
								currChannel.cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
								currChannel.cdr.setMissedCallReason(CDR.CDREndCallMode.VOICE_COEX);
							}
							else currChannel.cdr.setStartCallMode(CDR.CDRStartCallMode.PLAYED);	
						}
						
						// Stored so getCurrentGCReceivingIP can report the caller of the call now
						// playing.
						currentGCReceivingIP = channel.getPreviousCallIP(); 
						stateMachine.onChannelGroupCall(channel);
						break;

				case INCOMING_CALL_END:

					// Cleared on every end event, including one from a channel that is not the one
					// playing.
					currentGCReceivingIP = "";
					
					// The call ends only when the ending channel is the one playing, or when
					// nothing is playing. An end from any other channel leaves the playing call
					// untouched.
					if ((currChannel != null) && (currChannel.equals(channel))) 
					{
						channel.haltAudio();
						currChannel = null;
						timeOfLastReceivedChannel = 0;
                        initialArbitrationDone = false;
						stateMachine.onChannelGroupCallReceiveEnd();
					}

					else if ((currChannel == null)) {
						stateMachine.onChannelGroupCallReceiveEnd();
					}

					break;
				}
			}
	}

	/**
	 * Ends the playing call on request. Its record is closed with the buffer totals as they are
	 * rather than as differences, logged, and then dropped. Audio stops and the arbitration state
	 * is cleared. Nothing happens when no channel is playing.
	 */
	public void stopGCCallReceive()
	{
		synchronized (this) {
			if ( currChannel != null )
			{
				if ( currChannel.cdr!= null )
				{
					/* Update CDR */
					GCJitterBuffer buffer = currChannel.getBuffer();
					
					currChannel.cdr.setCallState(CDR.CDRCallState.END);
					currChannel.cdr.setEndCallMode(CDR.CDREndCallMode.PREEMPTED);
					currChannel.cdr.setEndTime(buffer.getLastRecievedTime());
					
					currChannel.cdr.setLostPackets(buffer.getLostPacket());
					currChannel.cdr.setReceivedPackets(buffer.getReceivedPacket());
					currChannel.cdr.setRecoveredPackets(buffer.getRecoveredPacket());
					
					CDRLoger.updateLog(currChannel.cdr);
					
					currChannel.cdr = null;
					// End
				}
				
				
				currChannel.haltAudio();
				currChannel = null;
				timeOfLastReceivedChannel = 0;
                initialArbitrationDone =  false;
				stateMachine.onChannelGroupCallReceiveEnd();
			}
		}
	}
	
	/**
	 * Returns true to let the channel's call play. diffTime is the milliseconds since the last
	 * accepted call start, and a gap over 800 ms restarts arbitration. For example, with priority
	 * enabled and a different channel at priority 3 playing, a non-preemptor at priority 2
	 * arriving 500 ms later, before arbitration is done and with the playing channel not the
	 * active home, is accepted.
	 */
	private boolean preemptChannelPlaying(TEChannel channel) {

		long diffTime = 0;
		boolean returnValue = false;
			diffTime = System.currentTimeMillis() - timeOfLastReceivedChannel;
			Log.te.dbg2(Log.Module.CHM.name(), " Channels prev : " + currChannel
					+ "  incoming : " + channel + " time :" + diffTime
					+ " current State " + TEStateMachine.getCurrentState());
		if ( diffTime > 800 )
			initialArbitrationDone = false;
			
			// The checks below run only when a different channel is already playing. Otherwise the
			// code goes straight to the timestamp and the state checks.
			if (currChannel != null && !channel.equals(currChannel)) {

				if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.enablePriority)) {
					
					Log.te.dbg2(Log.Module.CHM.name(),
							" Priority is enabled ");
					
					if (channel.isPreemptor()) {
						/*
						 * start: if high priority and if preempting current ?
						 */
						if (channel.getPriority() >= currChannel.getPriority()) {
							Log.te.dbg2(
									Log.Module.CHM.name(),
									" Preemption not done!!. Channel is not of high priority "
											+ channel.toString());
							return returnValue;
						}
						Log.te.dbg2(Log.Module.CHM.name(),
								" Preempting channels with priority more than "
										+ channel.getPriority());

					} else {
						/*
						 * start: is this first time ? => perform initial
						 * arbitration
						 */
						if ((diffTime < 800)
								&& (initialArbitrationDone == false)
								&& (!currChannel.equals(stateMachine
										.getActiveHome()))) {
							/*
							 * active home has priority to start conversation
							 * first
							 */
							if (channel.equals(stateMachine.getActiveHome())) {
								initialArbitrationDone = true;
								Log.te.dbg2(
										Log.Module.CHM.name(),
										" Initial Arbitration done!! Channel given to Active Home "
												+ channel.toString());
								/*
								 * end: is this first time ? ==> perform initial
								 * arbitration
								 */
							} else {
								// in the initial arbitration, if preemption
								// priority is higher, preempt
								/*
								 * start: Check for high priority preemption in
								 * initial arbitration
								 */
								if (channel.getPriority() >= currChannel
										.getPriority()) {
									Log.te.dbg2(
											Log.Module.CHM.name(),
											" Initial Arbitration not done!!. Channel is neither home or is high priority "
													+ channel.toString());

									return returnValue;
								}
								Log.te.dbg2(
										Log.Module.CHM.name(),
										" Initial Arbitration done!! Channel given to High Priority "
												+ channel.toString());
								/*
								 * end: Check for high priority preemption in
								 * initial arbitration
								 */
							}
						} else {
							Log.te.dbg2(Log.Module.CHM.name(),
									" Initial Arbitration not done!! ");
							return returnValue;
						}
					}

				} else {
					// With priority disabled, only the active home can take over. A preemptor may
					// do so at any time.
					boolean priority = channel.isPreemptor();
					if (priority) {
						if (!channel.equals(stateMachine.getActiveHome())) {
							Log.te.dbg2(
									Log.Module.CHM.name(),
									" Preemption not done!!. Channel is not Active Home "
											+ channel.toString());
							return returnValue;
						}
						Log.te.dbg2(Log.Module.CHM.name(),
								" Preemption done!! Channel given to Active Home "
										+ channel.toString());

					} else {
						/*
						 * start: initial arbitration, only the active home may
						 * take over within the arbitration time
						 */
						boolean initialReadDone = diffTime >= 800 ;
						 
						if (!(channel.equals(stateMachine.getActiveHome()))
								|| initialReadDone || initialArbitrationDone ) 
						{
							Log.te.dbg2(
									Log.Module.CHM.name(),
									" Initial Arbitration not done!!. Either time is done or Channel is not Active Home "
											+ channel.toString());
							return returnValue;
						}
						initialArbitrationDone = true;
						Log.te.dbg2(Log.Module.CHM.name(),
								" Initial Arbitration done!! Channel given to Active Home "
										+ channel.toString());
					}
				}
			}

			/*
			 * start: Initial read arbitration, set the time only if received a
			 * new packets . and preemption hasn't taken place.
			 */
			if (!((TEStateMachine.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING
					|| TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING ) &&
					currChannel != null  )) {
				timeOfLastReceivedChannel = System.currentTimeMillis();
				Log.te.dbg2("" + Log.Module.CHM,
						" ---- First Packet Received at : "
								+ timeOfLastReceivedChannel);
			}
			/* end: Initial read arbitration */

			/*
			 * start: Check in GC receiving case, if packets are allowed or not
			 * based on priority
			 */
			if ((TEStateMachine.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING)
					|| (TEStateMachine.getCurrentState() == TEState.GC_IDLE)) {
				// channelOnReceived is the channel the state machine holds the conversation on.
				// Only a different channel is screened.
				if (stateMachine.channelOnReceived != null
						&& !channel.equals(stateMachine.channelOnReceived)) {
					Log.te.dbg2(Log.Module.STM.name(), " Incoming channel " + channel.toString() 
							+ "!!  Channel in conversation " + stateMachine.channelOnReceived.toString());
							

					if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.enablePriority)) {
						TEChannel activeHome = TEStateMachine.getInstance()
								.getActiveHome();
						boolean isPreemptor = channel.isPreemptor();

						// With priority enabled, the incoming channel is dropped unless it is a
						// preemptor with a lower priority value than the conversation channel or
						// it is the active home.
						if (((isPreemptor == false)
								|| (channel.getPriority() >= stateMachine
										.channelOnReceived
										.getPriority()))
								&& (activeHome == null || !channel.equals(activeHome))) {

							Log.te.dbg2(Log.Module.STM.name(),
									"1. Ignoring call on channel "
											+ channel.getId());
							return returnValue;
						}

					} else if (!channel.equals(stateMachine.getActiveHome())
							|| TEStateMachine.getCurrentState().equals(
									TEState.GC_IDLE)) {
						// ignore packets
						Log.te.dbg2(Log.Module.STM.name(),
								"2. Ignoring call on channel "
										+ channel.getId());
						return returnValue;
					}
				} else if (TEState.getPrevState() == TEState.GC_SENDING
						&& TEStateMachine.getCurrentState() == TEState.GC_IDLE
						&& !channel.equals(TEStateMachine.getCurrentChannel())) {
					Log.te.dbg2(Log.Module.STM.name(),
							"3. Ignoring call on channel " + channel.getId());
					return returnValue;
				}
			}
			/* end: Check in GC receiving case, if packets are allowed or not based on priority */

			/*
			 * start: Check in GC listening only case, if packets are allowed or not 
			 * based on priority
			 */
			if (TEStateMachine.getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) {
				if (stateMachine.channelOnReceived != null
						&& !channel.equals(stateMachine.channelOnReceived)) {
					if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.enablePriority)) {
						if (!channel.isPreemptor()
								|| channel.getPriority() >= stateMachine
										.channelOnReceived.getPriority()) {
							Log.te.dbg2(Log.Module.STM.name(),
									"4. Ignoring call on channel "
											+ channel.getId());
							return returnValue;
						}
					} else if (!channel.equals(stateMachine.getActiveHome())) {
						// ignore packets
						Log.te.dbg2(Log.Module.STM.name(),
								"5. Ignoring call on channel "
										+ channel.getId());
						return returnValue;
					}
				}
			}
			/* end: Check in GC listening only case, if packets are allowed or not */

			return true;
	}
}
