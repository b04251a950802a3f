/*
 * Holds one channel's settings and call flags as plain fields with no locking. Channel type, home
 * flag and current flag are linked. setChannelType marks a home channel as both home and current,
 * and any other type as neither. setHomeChannel sets the type to home or alternative and leaves
 * the current flag alone. Names are limited to 16 characters.
 */
package com.symbol.channels;

import com.symbol.wsm.android.tools.Log;

public class Channel {
	public enum ChannelType {
		home, alternative, scan, emergency, disabled
	}

	/**
	 * Defaults: priority 1, every flag false, and type, id and name unset.
	 */
	private int priority = 1;
	private boolean isReplyable = false;
	private boolean onCallInitiated = false;
	private boolean onCallReceived = false;
	private boolean isPreemptor = false;
	private boolean isHomeChannel = false;
	private boolean isCurrentChannel = false;
	private boolean enableCDR = false;

	private ChannelType channelType;
	private int id;
	private String name;

	public boolean isOnCallReceived() {
		return onCallReceived;
	}

	public void setOnCallReceived(boolean onConversation) {
		this.onCallReceived = onConversation;
	}

	public boolean isCurrentChannel() {
		return isCurrentChannel;
	}

	public void setCurrentChannel(boolean isCurrentChannel) {
		this.isCurrentChannel = isCurrentChannel;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isPreemptor() {
		return isPreemptor;
	}

	public void setPreemptor(boolean isPreemptor) {
		this.isPreemptor = isPreemptor;
	}

	public boolean isReplyable() {
		return isReplyable;
	}

	public void setReplyable(boolean isReplyable) {
		this.isReplyable = isReplyable;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
		if (channelType == ChannelType.home) {
			isHomeChannel = true;
		} else {
			isHomeChannel = false;
		}
		// Overwrites any earlier setCurrentChannel call, so the current flag has to be set after
		// the type.
		isCurrentChannel = isHomeChannel;
	}

	public boolean isOnCallInitiated() {
		return onCallInitiated;
	}

	public void setOnCallInitiated(boolean isOnCall) {
		this.onCallInitiated = isOnCall;
	}

	public boolean isHomeChannel() {
		return isHomeChannel;
	}

	public void setHomeChannel(boolean isHomeChannel) {
		// false maps to alternative even for a scan, emergency or disabled channel.
		this.channelType = (isHomeChannel) ? ChannelType.home : ChannelType.alternative;
		this.isHomeChannel = isHomeChannel;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Longer names keep their first 16 characters, so ABCDEFGHIJKLMNOPQR becomes
		// ABCDEFGHIJKLMNOP. A null name throws NullPointerException here.
		if (name.length() > 16) {
			Log.te.dbg2(Log.Module.CHM.name(), " Ignoring more than 16 characters from the channel " + name);
			name = name.substring(0, 16);
		}
		this.name = name;
	}

	public boolean isEnableCDR() {
		return enableCDR;
	}

	public void setEnableCDR(boolean enableCDR) {
		this.enableCDR = enableCDR;
	}
}
