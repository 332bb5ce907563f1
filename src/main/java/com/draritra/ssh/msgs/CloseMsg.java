/*
 * Handles a requested close by posting a NOT_READY status to the client first and then shutting
 * the session down through the shared teardown.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.StatusMsg;

public class CloseMsg extends AMsg{

    public CloseMsg(SSHSessionState ss) {
        super(ss);
    }

    @Override
    public void process() {
        postSSHClient(new StatusMsg(fSS, SSHStatus.NOT_READY, "Session closed as requested"));
        shutdown();
    }
}
