/*
 * A Runnable that, when run, posts its fixed message to the protocol engine. The delay is only
 * stored and returned by getMS. Code that schedules the timer must pass the resulting
 * ScheduledFuture to setScheduledFuture, or cancel has nothing to act on.
 */
package com.draritra.ssh;

import com.draritra.ssh.msgs.AMsg;

import java.util.concurrent.ScheduledFuture;

/*-----------------------------------------------------------------------------------*/
/*  Timer                                                                            */
/*-----------------------------------------------------------------------------------*/
public class SSHTimer implements Runnable {
    private AMsg                 fMsg;
    private long                 fMS;
    private SSHProtocolEngine    fEngine;
    private ScheduledFuture<?>   fScheduledFuture;

    /*-----------------------------------------------------------------------------------*/
    /*  Timer                                                                            */
    /*-----------------------------------------------------------------------------------*/
    public SSHTimer(SSHProtocolEngine engine, long ms, AMsg msg) {
        fMsg    = msg;
        fMS     = ms;
        fEngine = engine;
    }

    @Override
    public void run() {
        fEngine.post(fMsg);
    }

    public AMsg getMsg() {
        return fMsg;
    }

    public long getMS() {
        return fMS;
    }

    public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
        fScheduledFuture = scheduledFuture;
    }

    public void cancel() {
        if (fScheduledFuture == null)
            return;
        // Passing false lets a run already in progress finish; cancel only stops a post that has
        // not started yet.
        fScheduledFuture.cancel(false);
    }
}
