package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

/**
 * Sends off an EOF event for the associated channel if it exists already.
 */
public class SendEOFMsg extends AJobMsg {

    /**
     * No data for EOF
     * 
     * @param ss
     *            the session
     * @param job
     *            the job
     */
    public SendEOFMsg(SSHSessionState ss, AJob job) {
        super(ss, job);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // Whether the job has a channel yet is left to the channels.
        fSS.getChannels().sendEOF(this, fJob);
    }
}
