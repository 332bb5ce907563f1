package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.channels.PutFileChannel;

/**
 * Opens up a new send file channel
 */
public class OpenPutFileChannelMsg extends AJobMsg {

    /**
     * Enqueue this msg to open the channel
     * 
     * @param ss
     *            the session
     * @param job
     *            the associated job
     */
    public OpenPutFileChannelMsg(SSHSessionState ss, AJob job) {
        super(ss, job);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // A new channel number is allocated for every open; the put-file channel and this message
        // go to the channels.
        final Channel chan = new PutFileChannel(fJob, fSS.getChannels().allocate());
        fSS.getChannels().open(this, chan);
    }
}
