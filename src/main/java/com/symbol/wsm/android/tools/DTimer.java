/*
 * Runs one-shot delayed callbacks on a single shared daemon java.util.Timer, where each instance
 * schedules itself from its constructor. When the timer fires, the work is not done on the timer
 * thread; instead the stored Runnable is posted to the listener's RThread message queue. That
 * Runnable is either a wrapper that calls onTimerExpired with the timer id, or one the caller
 * supplies. shutdown cancels the shared timer, and the next constructed DTimer creates a fresh
 * one.
 */
package com.symbol.wsm.android.tools;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class DTimer extends TimerTask  {
    private static Timer timers = null;
    private static long tidx = 0; // counter for unique timer ids
    
    long   tid = 0; // debug: unique id of timer
    long   timeout;
    int    timerId = 0;
    DTimerListener listener;
    
    Runnable runnable = null;
    /**
     * Nothing is scheduled and the listener stays null, so run would post nothing even if it were
     * called.
     */
    public DTimer(){
        // dummy timer with not-called listener
    }
    /**
     * Takes seconds as a double and converts them to milliseconds, truncating the fraction: 1.5
     * becomes 1500 and 0.0004 becomes 0.
     */
    public DTimer(double timeout, int _timerId, DTimerListener _listener) {
        this.timeout = (long)(1000.0 * timeout);
        this.timerId = _timerId;
        this.listener = _listener;
        runnable = new Runnable() {
            public void run() {
                listener.onTimerExpired(timerId);
            }
        };
        scheduleTimer();
    }
    
    public DTimer(long timeout, int _timerId, DTimerListener _listener) {
        this.timeout = timeout; // in ms 
        this.timerId = _timerId;
        this.listener = _listener;
        runnable = new Runnable() {
            public void run() {
                listener.onTimerExpired(timerId);
            }
        };
        scheduleTimer();
    }

    /**
     * The timer id is fixed at 0, and the listener serves only to supply the RThread that will run
     * the given Runnable.
     */
    public DTimer(long timeout, DTimerListener _listener, Runnable _runnable) {
        this.timeout = timeout; // in ms 
        this.timerId = 0;
        this.listener = _listener;
        this.runnable = _runnable;
        scheduleTimer();
    }
    

    private void scheduleTimer() {
        // The shared timer and the id counter are static, so they are guarded by the class.
        synchronized (DTimer.class) {
            if (timers == null) {
                // daemon
                timers = new Timer(true);
            }
            // The id comes from the same lock as scheduling, so ids are unique and rising; the
            // first timer after class load gets 1.
            tid = ++tidx;
            try {
                // Timer.schedule rejects a negative delay, a task that was already scheduled or
                // cancelled, and a cancelled Timer. Any such error is only logged, and that DTimer
                // never fires.
                timers.schedule(this, timeout);
            }
            catch(Exception e) {
                Log.sip.err("Cannot schedule timer timeout=" + timeout);
                Log.sip.pe(e);
            }
        }
    }
    

   /**
    * Cancelling stops this task from running later; it has no effect once the task has already
    * run.
    */
   public void clean() {
       if (timers != null) {
           cancel();
       }
   }

    @Override
    synchronized public void run() {
        // hand the runnable over to the listener's rthread
        if(listener != null &&
                listener.getRThread() != null){
            // If the listener or its RThread is null, the expiry is dropped without a log entry.
            listener.getRThread().addRunnableMessage(this.runnable);
        }
    }
    
    /**
     * Cancels every pending DTimer at once, because they all share this Timer.
     */
    public static synchronized void shutdown() {
        if (timers != null) {
            timers.cancel();
        }
        timers = null;
    }
}
