package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.PutFileChannelRequest;
import com.draritra.ssh.util.FileInfo;

/**
 * Fires out a channel request to send a file to the server
 */
public class PutFileMsg extends AJobMsg {
    /** The file to send */
    private FileInfo fFileInfo;

    /**
     * Enqueue this msg to send a file
     * 
     * @param ss
     *            the session
     * @param job
     *            associated job
     * @param fileInfo
     *            the file to attempt to send
     */
    public PutFileMsg(SSHSessionState ss, AJob job, FileInfo fileInfo) {
        super(ss, job);

        fFileInfo = fileInfo;
    }

    /**
     * Builds the request when processed; the channels send it for this job.
     */
    public void process() {
        final PutFileChannelRequest req = new PutFileChannelRequest(fFileInfo);
        fSS.getChannels().onSendChannelRequest(this, req, fJob);
    }
}
