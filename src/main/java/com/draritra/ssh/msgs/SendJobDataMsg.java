package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

/**
 * A data message to send off this byte array via this channel.
 */
public class SendJobDataMsg extends AJobMsg {
    /** The data to send out */
    private byte[] fData;

    /**
     * Enqueue this msg to send data for this channel
     * 
     * @param ss
     *            the session
     * @param job
     *            the associated job
     * @param data
     *            the data to send
     */
    public SendJobDataMsg(SSHSessionState ss, AJob job, byte[] data) {
        super(ss, job);

        fData = data;
        // The size estimate grows by the payload length. A null data array fails here.
        fSizeOverhead += data.length;
    }

    /**
     * @return the data to be sent to the SSH server
     */
    public byte[] getData() {
        // The stored array itself is returned, so changes to it show up in what is sent.
        return fData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        fSS.getChannels().sendData(this, fJob, fData);
    }
}
