/*
 * Events posted to the state machine. Each constant can carry one payload through setData. Enum
 * constants are single shared instances, so a payload stays attached to that event for every later
 * use until it is overwritten.
 */
package com.symbol.wsm.android.te.ua;

public enum TEStateEvent
{
	SERVICE_INIT,
	ACTIVITY_INIT,
	ENABLE,
	DISABLE,
	WIFI_STATE_CHANGED,
	CONFIGURATION_XML_CHANGED,
	PROFILE_SWITCH_REQUEST,
	ALTERNATIVE_CHANNEL_SWITCH_REQUEST,
	GC_KEY_PRESSED,
	GC_KEY_RELEASED,
	GC_SEND_TERMINATE,
	PC_KEY_RELEASED,
	PC_KEY_PRESSED,
	GC_RECV_TIMEOUT,
	GC_RECV_EOT,
	GC_RECV_NEW_CHANNEL,
	PC_PEER_END,
	PC_RECEIVING,
	PC_SEND_ESTABLISHED,
	PC_PEER_INACTIVE,
	GC_HANG_TIMEOUT,
	PC_HANG_TIMEOUT,
	GC_MAX_FLOOR_HOLD_TIMEOUT,
	PC_MAX_FLOOR_HOLD_TIMEOUT,
	PC_RECV_TIMEOUT,
	ALTERNATIVE_CHANNEL_TIMEOUT,
	MUTE,
	VOICECALL_COEXIST,
	BATTERY_SWAP; //event for battery swapping
    
	Object mData = null;

	public Object getData()
	{
		return mData;
	}

	public void setData(Object data)
	{
		mData = data;
	}
}
