package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.GetFileChannel;

/**
 * Opens up a new get file channel
 */
public class OpenGetFileChannelMsg extends AJobMsg {

    /**
     * Enqueue this msg to open the channel
     * 
     * @param ss
     *            the session
     * @param job
     *            the associated job
     */
    public OpenGetFileChannelMsg(SSHSessionState ss, AJob job) {
        super(ss, job);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // A new channel number is allocated for every open; the channel and this message go to the
        // channels.
        final Channel chan = new GetFileChannel(fJob, fSS.getChannels().allocate());
        fSS.getChannels().open(this, chan);
    }
}
