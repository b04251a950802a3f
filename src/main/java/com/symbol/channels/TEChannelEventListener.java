/*
 * Callbacks for a channel's group call starting and its receive ending.
 */
package com.symbol.channels;

public interface TEChannelEventListener {

	public void onChannelGroupCall(TEChannel channel);
	public void onChannelGroupCallReceiveEnd();
	
}
