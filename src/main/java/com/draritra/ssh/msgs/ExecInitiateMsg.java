package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.ExecChannelRequest;

/**
 * Used to initiate a new packet to send the channel request message to the target SSH server. Carries the execution
 * command string along.
 * 
 */
public class ExecInitiateMsg extends AJobMsg {
    /** The command to execute. */
    private String fCmd;

    /** The timeout for this request in milliseconds. */
    private long fTimeoutMS;

    /**
     * Enqueue this msg to send the command to exec in SSH protocol
     * 
     * @param ss
     *            the session
     * @param job
     *            associated job
     * @param cmd
     *            the command to execute
     * @param timeoutMS
     *            the timeout for this request in milliseconds
     */
    public ExecInitiateMsg(SSHSessionState ss, AJob job, String cmd, long timeoutMS) {
        super(ss, job);
        fCmd = cmd;
        fTimeoutMS = timeoutMS;

        // Rough size estimate for the queued message: 2 bytes per char plus 48 fixed bytes. A
        // 10-char command adds 10*2 + 40 + 8 = 68. A null command fails here.
        fSizeOverhead += fCmd.length() * 2 + 40 + 8; // for now, avg case for string, 2
        // bytes per char and a small overhead
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // The request is built when processed, not when queued; the channels send it for this job.
        final ExecChannelRequest req = new ExecChannelRequest(fCmd, fTimeoutMS);
        fSS.getChannels().onSendChannelRequest(this, req, fJob);
    }
}
