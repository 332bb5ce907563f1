package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.GetFileChannelRequest;
import com.draritra.ssh.util.FileInfo;

import java.io.File;

/**
 * Fires out a channel request to get a file from the server. This message creates a get file channel request and
 * hands it to the channels of the session, which process the remaining steps.
 * 
 * @see GetFileChannel
 */
public class GetFileMsg extends AJobMsg {
    /** The file to retrieve. */
    private FileInfo fFileInfo;

    /** The local file to copy the results to */
    private File fLocalFile;

    /**
     * Enqueue this msg to to get a file
     * 
     * @param ss
     *            the session
     * @param job
     *            associated job
     * @param fileInfo
     *            the file to attempt to retrieve
     */
    public GetFileMsg(SSHSessionState ss, AJob job, FileInfo fileInfo) {
        // Without a local file, null is passed on as the local file of the channel request.
        this(ss, job, fileInfo, null);
    }

    /**
     * Enqueue this msg to get a file and have the contents go to localFile.
     * 
     * @param ss
     *            the session
     * @param job
     *            associated job
     * @param fileInfo
     *            the file to attempt to retrieve
     * @param localFile
     *            the local file to copy the results to
     */
    public GetFileMsg(SSHSessionState ss, AJob job, FileInfo fileInfo, File localFile) {
        // Neither argument is checked here; both are only stored for later.
        super(ss, job);
        fFileInfo = fileInfo;
        fLocalFile = localFile;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // Only builds the request. Opening, sending and copying results are left to the session's
        // channels for this job.
        final GetFileChannelRequest req = new GetFileChannelRequest(fFileInfo, fLocalFile);
        fSS.getChannels().onSendChannelRequest(this, req, fJob);
    }
}
