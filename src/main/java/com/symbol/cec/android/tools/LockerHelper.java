/*
 * Wraps a one-permit Semaphore as a lock, with a flag telling whether the last lock call got the
 * permit. A Semaphore has no owner, so any thread may call unlock.
 */
package com.symbol.cec.android.tools;

import java.util.concurrent.Semaphore;

public class LockerHelper
{
    private Semaphore locker = null;
    private boolean state;

    public LockerHelper()
    {
        locker = new Semaphore(1);
        state = false;
    }

    public void lock()
    {
        try
        {
            // If the thread is interrupted here, no permit is taken and isLocked reports false.
            locker.acquire();
            state = true;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            state = false;
        }
    }

    public void unlock()
    {
        locker.release();
        state = false;
    }

    public boolean isLocked()
    {
        return state;
    }
}
