/*
 * Base for session messages bound to one job, which is set at construction and returned by getJob.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public abstract class AJobMsg extends AMsg{

    protected AJob fJob;

    public AJobMsg(SSHSessionState ss, AJob job) {
        super(ss);
        fJob = job;
    }

    public AJob getJob() {
        return fJob;
    }

}
