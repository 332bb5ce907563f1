package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.SFTPChannel;

/**
 * Opens up a new SFTP channel
 */
public class OpenSFTPChannelMsg extends AJobMsg {

    /**
     * Enqueue this msg to open the channel
     * 
     * @param ss
     *            the session
     * @param job
     *            the associated job
     */
    public OpenSFTPChannelMsg(SSHSessionState ss, AJob job) {
        super(ss, job);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // A new channel number is allocated for every open. The SFTP channel also gets this
        // message.
        final Channel chan = new SFTPChannel(this, fJob, fSS.getChannels().allocate());
        fSS.getChannels().open(this, chan);
    }
}
