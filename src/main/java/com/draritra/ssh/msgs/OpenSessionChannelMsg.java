package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.api.msgs.SessionChangeJobMsg;
import com.draritra.ssh.channels.Channels;
import com.draritra.ssh.channels.SessionChannel;

/**
 * Open a session event
 * 
 */
public class OpenSessionChannelMsg extends AJobMsg {

    /**
     * Create it
     * 
     * @param ss
     *            the session
     * @param job
     *            the associated job
     */
    public OpenSessionChannelMsg(SSHSessionState ss, AJob job) {
        super(ss, job);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // Checked before a channel number is allocated, so a shut-down session uses none.
        if (fSS.isShutdown()) {
            // The session closed while waiting for this channel to be opened
            final SessionChangeJobMsg msg = new SessionChangeJobMsg(fSS, fJob, SSHStatus.TCP_CONNECTION_DROPPED,
                    "Session closed during channel open");
            // The job is told through its own message with TCP_CONNECTION_DROPPED; no channel is
            // opened.
            fJob.post(msg);
            return;
        }

        final Channels channels = fSS.getChannels();
        final int channelNumber = channels.allocate();

        final SessionChannel channel = new SessionChannel(fJob, channelNumber);
        channels.open(this, channel);
    }
}
