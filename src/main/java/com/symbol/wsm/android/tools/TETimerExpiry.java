/*
 * Defines the callback that local TE timers invoke with the TETimerID enum value that identifies
 * which of the eight named timers expired.
 */
package com.symbol.wsm.android.tools;

/**
 * Local custom timers should implement this interface 
 *
 */
public interface TETimerExpiry {
	
	enum TETimerID {
    	 GroupCallTimer ,
    	 PrivateCallTimer,
    	 GCFloorHoldTimer,
    	 PvtFloorHoldTimer,
    	 GCHangTimer,
    	 PCHangTimer,
    	 AlternativeChannelSwitchTimer,
    	 MuteTimer
     }
	
	void onTimerExpiry(TETimerID uniqueTimerID);
}
