/*
 * Stores a job's terminal settings when built and, when processed, wraps them in a terminal
 * channel request that goes, with this message and the job, to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.TerminalChannelRequest;

/**
 * Sends a terminal channel request for the associated job
 */
public class GetTerminalMsg extends AJobMsg {
    /** The terminal info */
    private TerminalInfo fTerminalInfo;

    public GetTerminalMsg(SSHSessionState ss, AJob job, TerminalInfo info) {
        super(ss, job);
        // Kept as given and read only later, in process.
        fTerminalInfo = info;
    }

    public void process() {
        TerminalChannelRequest req = new TerminalChannelRequest(fTerminalInfo);
        fSS.getChannels().onSendChannelRequest(this, req, fJob);
    }
}
