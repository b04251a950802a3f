package com.symbol.wsm.android.tools;

import com.symbol.wsm.android.transport.RThread;

public interface DTimerListener {
    /**
     * 
     * @param timerId timer id as provided in the constructor
     * 
     * called on the listener's rthread when the timer expires
     */
    void onTimerExpired(int timerId);
    /**
     * Thread on which expiry runnables are queued; returning null drops the expiry.
     */
    RThread getRThread();
}
