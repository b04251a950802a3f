/*
 * Lists the PTT client's states and keeps the current and previous state in static fields shared
 * by the whole process. setCurrentState records a transition only when the value changes, so
 * prevState holds the last state that differs.
 */
package com.symbol.wsm.android.te.ua;

import com.symbol.wsm.android.tools.Log;

public enum TEState
{
	DISABLED,
	CLIENT_DISABLED, 
	NOWIFI, 
	IDLE, 
	GC_SENDING, 
	GC_LISTENONLY_RECEIVING, 
	GC_REPLYABLE_RECEIVING, 
	GC_IDLE, 
	PC_INITIATING, 
	PC_SENDING, 
	PC_RECEIVING,
	PC_IDLE,
    COEX;
	private static Object currentState = null;
	private static Object prevState = null;

	public static Object getCurrentState()
	{
		return currentState;
	}

	public static Object getPrevState()
	{
		return prevState;
	}
	
    public static void setCurrentState(Object state)
    {

        // The first call always passes; setting the current state again changes nothing and logs
        // nothing.
        if (currentState == null || (currentState != null &&  (!currentState.equals(state))))
        {
            prevState = currentState;
            currentState = state;
            
            Log.te.dbg2(Log.Module.STM.name(), "State transition from " + prevState + " => " + currentState);
        }
    }

}
