/*
 * Models one configured group-call channel: it reads its attributes from an XML node, listens on a
 * multicast transport, and turns incoming packets into a call lifecycle. Packets go through
 * channelTransportListener into processReceivedPackets. On the first packet of a call it builds a
 * GCJitterBuffer and a CDR, feeds each packet to the buffer, and posts INCOMING_CALL_START. The
 * buffer ends the call through endGCRecieve, which finishes and logs the CDR, drops the buffer and
 * posts INCOMING_CALL_END. playAudio and haltAudio gate playback, and startScanning and
 * stopScanning open and close the transport. Buffer, CDR and call state are mostly changed under
 * the channel's own monitor.
 */
package com.symbol.channels;

import android.os.AsyncTask;

import com.symbol.cec.android.tools.CDRLoger;
import com.symbol.service.TEAudioManager;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.audio.PhoneAudioHelper;
import com.symbol.wsm.android.sip.ua.TeamExpressUserAgent;
import com.symbol.wsm.android.te.ua.NetworkObserver;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.Connection;
import com.symbol.wsm.android.transport.MulticastTransport;
import com.symbol.wsm.android.transport.Transport;
import com.symbol.wsm.android.transport.TransportListener;

import org.apache.http.HttpResponse;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 
 * This represents properties of each call handled by channel
 * 
 * 
 * 
 */
public class TEChannel extends Channel {

	/**
	 * Static and shared by every channel; collects one message for each invalid attribute that
	 * parseXMLData replaced with a default.
	 */
	public static StringBuffer errorString = new StringBuffer();

	/**
	 * Static: set to true by any channel whose configuration needed a default, and never reset
	 * here.
	 */
	public static boolean invalidValues = false;

	/**
	 * Static, so stopScanning on any one channel makes every channel's listener drop packets until
	 * scanning restarts.
	 */
	private static boolean stopInitiated = false;

	/**
	 * Set while a call is being received or after playAudio; null otherwise.
	 */
	private GCJitterBuffer buffer;

	private EventProcessor eventProcessor = null;

	TransportListener channelTransportListener;

	String remoteIPAddress;

	/**
	 * XML Configuration.
	 */
	Node xmlConfig;

	MulticastTransport multicastTransport;

	TeamExpressUserAgent pcAgent;

	/**
	 * This creates a channel from its XML configuration.
	 */
	public TEChannel(Node channelConfig, EventProcessor eventProcessor)
			throws TEConfigurationException {
		xmlConfig = channelConfig;
		if (parseXMLData())
			invalidValues = true;
		this.eventProcessor = eventProcessor;
		Log.te.dbg2(Log.Module.CHL.name(), "Channel " + this.toString() +" : Invalid Values = "+ invalidValues);
		initTransportListener();

	}

	/**
	 * Only received data is acted on; the other callbacks do nothing, and getConnection always
	 * returns null.
	 */
	private void initTransportListener(){

		channelTransportListener = new TransportListener(){
			@Override
			public void onReceivedData(Connection conn,
					byte[] data, int len) {
				if(!stopInitiated){
					processReceivedPackets(conn, data, len);
				}

			}

			@Override
			public void resetData() {
			}

			@Override
			public Connection getConnection(Transport t, String ip, int port) {
				return null;
			}

			@Override
			public void onReceivedHttpResponse(Connection conn, HttpResponse resp) {
			}

			@Override
			public void onTransportTerminated(Transport t, Exception e) {
			}
		};
	}

	/**
	 * With params[0] TRUE it creates the transport, and with FALSE it stops it, on a pool thread
	 * instead of the caller's.
	 */
	class TransportSocketTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			boolean isCreateSocket = (Boolean) params[0];
			// Under the lock stopMulticastTransport takes, a stopScanning that came first keeps the
			// transport from being created after it.
			if (isCreateSocket) {
				synchronized (TEChannel.this) {
					if (!stopInitiated)
						startMulticastTransport();
				}
			} else
				stopMulticastTransport();
			return null;
		}
	}

	public GCJitterBuffer getBuffer() {
		synchronized (this) {
			return buffer;
		}
	}

	/**
	 * Record for the current call; null between calls or when CDR is disabled for the channel or
	 * profile.
	 */
	CDR cdr;

	public CDR getCdr() {
		return cdr;
	}

	long time=System.currentTimeMillis() ;

	/**
	 * True between calls; a packet that arrives while it is true starts a new call.
	 */
	boolean callTerminated = true;

	/**
	 * While a call is active, a packet from a source that compareIp(current, new) rates 1 is
	 * dropped. Any other result lets that source take over remoteIPAddress.
	 */
	private void processReceivedPackets(Connection conn,
			byte[] data, int len){

		synchronized (this) {
			if(!callTerminated){
				/*
				 * If previously called is still running -- Calling from other IP
				 * High IP address may preempt the lesser IP address 
				 */
				if(TEChannelManager.compareIp(this.remoteIPAddress, conn.remoteIp()) == 1) {
					Log.te.dbg2(Log.Module.CHL.name(), "The received IP address"+conn.remoteIp()+" is lesser than previous IP" 
							+remoteIPAddress+". Hence ignoring it!!");
					return;
				}

			}
			else{
				// Each new call gets a fresh buffer.
				buildBuffer();
				if(cdr == null){
					createCDR();
					if(cdr != null){
						cdr.setCallDirection(CDR.CDRCallDirection.RECEIVE);
						cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
						// Port is (id - 1) + ipBasePort, the same formula startMulticastTransport
						// uses. For example, with base 5000, channel 3 records 5002.
						cdr.setPort((this.getId()-1)+WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.ipBasePort));
						cdr.setChannelID(this.getId());
						cdr.setProfileID(TEChannelManager.getCurrentProfileID());
						cdr.setSourceIP(conn.remoteIp());
						cdr.setDestinationIP(this.getId()+"");
						cdr.setCallType(CDR.CDRCallType.GroupCall);
						cdr.setCallState(CDR.CDRCallState.START);
					}			
				}
			}

			// A null buffer means no call is active, so the packet is dropped and the next one
			// starts a new call.
			if(buffer != null){
				this.setOnCallReceived(true);
				callTerminated = false;
				time = System.currentTimeMillis();
				remoteIPAddress = conn.remoteIp();

				/*
				 * Add the received packet
				 */
				boolean sendEvent = buffer.addPackets(data, len);

				/*
				 *  Incoming call started. It is Identified here and is sent to upper layer
				 */
				if(sendEvent && TEStateMachine.getInstance().prevReceivedChannel != this && !this.isOnCallInitiated()){
					TEChannelEvent event = TEChannelEvent.INCOMING_CALL_START;
					event.setData(this);
					if(this.eventProcessor != null){
						eventProcessor.postEvent(event, this);
					}
				}
			}
			else{
				/*
				 * Channel's buffer is not created. Hence it is considered as no audio present
				 */
				callTerminated = true;
			}
		}
	}

	/**
	 * Switches the audio manager to TE mode and replaces buffer with a flushed, started one. Audio
	 * is still held back until playAudio allows playout.
	 */
	private void buildBuffer(){
		synchronized (this) {
			TEAudioManager audioManager = PhoneAudioHelper.getInstance().getAudioManager();
			if (audioManager != null){
				audioManager.setTeMode(true);
			}
			this.buffer = new GCJitterBuffer(WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.gcJitterSize), 
					true, this);

			if(buffer != null){
				buffer.flushAndReset();
				buffer.play();
			}
			time=System.currentTimeMillis() ;
		}
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections still use identity
	 * equality; a null argument throws.
	 */
	public boolean equals(TEChannel channel) {
		return channel.hashCode() == this.hashCode();
	}

	/**
	 * Reached from the buffer's stopPlay, whether by timeout, a second EOT or a transport stop.
	 * Packet counts are stored as the buffer total minus the CDR's current value; for example, 120
	 * received with 0 already stored records 120. NO_WIFI replaces the given mode only when the
	 * network is down and no EOT was seen. The end event is posted even when there was no buffer.
	 */
	public void endGCRecieve(CDR.CDREndCallMode mode) {
		Log.te.dbg2(Log.Module.CHL.name(), "Call Terminated from "+remoteIPAddress);
		synchronized (this) {
			callTerminated = true;
			if(buffer != null){
				if(TEStateMachine.getInstance().prevReceivedChannel == this){
					buffer.showStatistics();
				}
				try{
					if(cdr != null){
						cdr.setEndTime(System.currentTimeMillis());
						cdr.setLostPackets(buffer.getLostPacket()-cdr.getLostPackets());
						cdr.setReceivedPackets(buffer.getReceivedPacket()-cdr.getReceivedPackets());
						cdr.setRecoveredPackets(buffer.getRecoveredPacket()-cdr.getRecoveredPackets());
						cdr.setCallState(CDR.CDRCallState.END);
						if(!NetworkObserver.isNetworkConnected() && buffer.getNumberOfEOT() ==0){
							cdr.setEndCallMode(CDR.CDREndCallMode.NO_WIFI);
						}else{
							cdr.setEndCallMode(mode);
						}
						CDRLoger.updateLog(cdr);

						/*
						 * This is to mark the cdr to null once its recorded. On next packet received new cdr will be created
						 */
						cdr=null;
					}					
				}
				catch (Exception e) {
					Log.te.pe(e);
				}
				buffer.flushAndReset();
				buffer = null;
			}
			this.setOnCallReceived(false);
			TEChannelEvent event =  TEChannelEvent.INCOMING_CALL_END;
			event.setData(this);
			if(this.eventProcessor != null){
				eventProcessor.postEvent(event, this);
				Log.te.dbg2(Log.Module.CHL.name(), "Posting event "+event+" from endGCReceive.");

			}
		}
	}

	/*
	 *  This is a callback function to play the received packet
	 */
	public void playAudio() {
		synchronized (this) {
			if(buffer == null){
				buildBuffer();
			}
			if(buffer != null){
				buffer.setAllowPlayout(true);
				buffer.play();
			}
		}
	}

	/*
	 * This is a callback function to halt playing the received packets
	 */
	public void haltAudio() {
		synchronized (this) {
			if(buffer != null){
				buffer.setAllowPlayout(false);
				buffer.flushAndReset();
			}
		}
	}

	public String getPreviousCallIP(){
		return this.remoteIPAddress;
	}

	public Node getXmlConfig() {
		return xmlConfig;
	}

	/**
	 * Clears the stop flag first so packets are accepted; the transport is created asynchronously.
	 */
	public void startScanning() {
		stopInitiated = false;
		new TransportSocketTask().executeOnExecutor(TransportSocketTask.THREAD_POOL_EXECUTOR,
				Boolean.TRUE);
	}

	/**
	 * The flag is set before the transport is stopped on the caller's thread, so the listener
	 * drops any packets that arrive meanwhile.
	 */
	public void stopScanning() {
		stopInitiated = true;
		stopMulticastTransport();
	}

	public void resetMulticastTransport(){		
		if(multicastTransport != null){
			multicastTransport.resetCallData();
		}
	}

	/**
	 * stopPlay(NORMAL) runs endGCRecieve, which logs the CDR and posts the end event before both
	 * call flags are cleared.
	 */
	public void stopMulticastTransport() {
		synchronized (this) {
			if(buffer != null){
				buffer.stopPlay(CDR.CDREndCallMode.NORMAL);
				buffer = null;
			}			
			if (multicastTransport != null) {
				multicastTransport.halt();
				multicastTransport = null;
			}
			this.setOnCallInitiated(false);
			this.setOnCallReceived(false);
		}
	}

	/**
	 * Reuses an existing transport. If construction throws, the error is only logged and
	 * multicastTransport stays null.
	 */
	public void startMulticastTransport() {
		try {
			if (multicastTransport == null) {
				multicastTransport = new MulticastTransport(
						WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost),
						(this.getId() -1) + WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.ipBasePort), WPhone.getProfile()
						.getStr(TEConfiguration.ApplicationConfigs.ipBroadcastGroup), channelTransportListener,this);
			}
			stopInitiated = false;

		} catch (Exception e) {
			e.printStackTrace();
			Log.te.pe(e);
		}
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	private String getNodeData(NamedNodeMap attr, String nodeName) {
		String result = null;
		Node n;
		if ((n = attr.getNamedItem(nodeName)) != null)
			result = n.getNodeValue();
		return result;
	}

	/**
	 * A missing or empty attribute leaves replyable unchanged; any value other than "true"
	 * (case-insensitive) sets it to false.
	 */
	public void resetReplyable(){
		String data = null;
		NamedNodeMap attr = xmlConfig.getAttributes();

		if ((data = getNodeData(attr, "replyable")) == null) {
			Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel replyable attribute not found");
		}
		if (data != null && data.length() > 0)
			this.setReplyable(data.equalsIgnoreCase("true") ? true : false);

	}
	/**
	 * Returns true if any value was replaced by a default; each such value is rewritten in both
	 * this object and the XML node, and appended to errorString. A missing required attribute
	 * throws TEConfigurationException, and a non-numeric id or priority throws
	 * NumberFormatException. Apart from id, an empty value leaves the field unchanged.
	 */
	boolean parseXMLData() throws TEConfigurationException {
		String data = null;
		boolean returnValue  = false;

		// XML VALIDATION BEGIN--------------------------------- 
		// ------------------------------------------------------

		if (xmlConfig != null) {

			NamedNodeMap attr = xmlConfig.getAttributes();

			if ((data = getNodeData(attr, "id")) == null
					|| data.length() <= 0) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel ID attribute not found!!");
				throw new TEConfigurationException(
						"Channel id attribute not found!!");
			}
			this.setId(Integer.parseInt(data));


			if ((data = getNodeData(attr, "name")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel Name attribute not found!!");
				throw new TEConfigurationException(
						"Channel name attribute not found");
			}
			if (data.length() > 0)
				this.setName(data);

			if ((data = getNodeData(attr, "type")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel type attribute not found");
				throw new TEConfigurationException(
						"Channel type attribute not found");
			}
			if (data.length() > 0) {
				// An unrecognised type falls back to alternative and rewrites the node to
				// "Alternative".
				if (data.equals("Home"))
					this.setChannelType(ChannelType.home);
				else if (data.equals("Alternative"))
					this.setChannelType(ChannelType.alternative);
				else if (data.equals("Scan"))
					this.setChannelType(ChannelType.scan);
				else if (data.equals("Emergency"))
					this.setChannelType(ChannelType.emergency);
				else {
					this.setChannelType(ChannelType.alternative);
					Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Channel Configuration!! type:" + data);
					errorString
					.append(" Error in Channel Configuration!! type:"
							+ data);
					attr.getNamedItem("type").setNodeValue("Alternative");
					returnValue = true;
				}
			}

			if ((data = getNodeData(attr, "replyable")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel replyable attribute not found");
				throw new TEConfigurationException(
						"Channel replyable attribute not found");
			}
			if (data.length() > 0){
				// An invalid replyable or preemptor defaults to "true", and an invalid cdr
				// defaults to "false".
				if (TEConfigurationManager.getInstance().validateParam(
						"replyable", TEConfiguration.ValidationType.StringBoolean, data, null)) {
					this.setReplyable(data.equalsIgnoreCase("true") ? true
							: false);
				} else {
					Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Channel Configuration!! replyable:" + data);
					errorString
					.append(" Error in Channel Configuration!! replyable:"
							+ data);
					attr.getNamedItem("replyable").setNodeValue(
							"true");
					returnValue = true;
				}
			}


			if ((data = getNodeData(attr, "priority")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel priority attribute not found");
				throw new TEConfigurationException(
						"Channel priority not found");
			}
			if (data.length() > 0){

				int priority = Integer.parseInt(data);

				// Values outside 1 to 32 are clamped to 32; for example, both "0" and "40" become
				// 32.
				if (priority < 1 || priority > 32) {
					Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Channel Configuration!! priority:" + priority);
					errorString
					.append(" Error in Channel Configuration!! priority:"
							+ priority);
					attr.getNamedItem("priority").setNodeValue("32");					
					this.setPriority(32);
					returnValue = true;
				} else {
					this.setPriority(priority);
				}
			}


			if ((data = getNodeData(attr, "preemptor")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel premptor attribute not found");
				throw new TEConfigurationException(
						"Channel premptor attribute not found");
			}
			if (data.length() > 0){

				if (TEConfigurationManager.getInstance().validateParam(
						"preemptor", TEConfiguration.ValidationType.StringBoolean, data, null)) {
					this.setPreemptor(data.equalsIgnoreCase("true") ? true
							: false);
				} else {
					Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Channel Configuration!! preemptor:" + data);
					errorString
					.append(" Error in Channel Configuration!! preemptor:"
							+ data);
					attr.getNamedItem("preemptor").setNodeValue(
							"true");
					returnValue = true;
				}
			}

			if ((data = getNodeData(attr, "cdr")) == null) {
				Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Channel cdr attribute not found");
				throw new TEConfigurationException(
						"Channel cdr attribute not found");
			}
			if (data.length() > 0){

				if (TEConfigurationManager.getInstance().validateParam("cdr",
						TEConfiguration.ValidationType.StringBoolean, data, null)) {
					this.setEnableCDR(data.equalsIgnoreCase("true") ? true
							: false);
				} else {
					Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Channel Configuration!! cdr:" + data);
					errorString.append(" Error in Channel Configuration!! cdr:"
							+ data);
					attr.getNamedItem("cdr").setNodeValue("false");
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	public MulticastTransport getMulticastTransport() {
		return multicastTransport;
	}

	@Override
	public String toString() {

		String channelData = "ID = " + this.getId() + ", Name = "
				+ this.getName() + ", Channel Type = " + this.getChannelType()
				+ ", Priority = "+ this.getPriority() + ", Preemptor = " + this.isPreemptor()
				+ ", CDR Enabled = " + this.isEnableCDR();


		return channelData;
	}

	/*
	 * This method creates cdr object
	 */
	public void createCDR() {
		// Creates a CDR only when both the channel and the profile enable CDR; otherwise cdr is
		// left as it was.
		if(isEnableCDR() && WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enableCDR) != false){
			synchronized (this) {			
				cdr = new CDR(CDRLoger.getUniqueCallID());
				cdr.setProfileID(TEChannelManager.getCurrentProfileID());
			}	
		}
	}

	/*
	 * This method deletes cdr object
	 */
	public void deleteCDR() {
		synchronized (this) {
			cdr = null;
		}	
	}

	/**
	 * Lets callers replace or clear the current call record under the channel lock.
	 */
	public void setCdr(CDR cdr) {
		synchronized (this) {
			this.cdr = cdr;
		}
	}
}
