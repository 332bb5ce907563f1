/*
 * Turns a TCP connect error into a session failure with TCP_CONNECTION_FAILURE status, unless the
 * session has already connected.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

public class ConnectionFailureMsg extends AMsg{

    private Exception fException;

    public ConnectionFailureMsg(SSHSessionState ss, Exception e) {
        super(ss);
        fException = e;
    }

    @Override
    public void process() {
        if(fSS.isConnectedTCP()){
            warn("Ignoring unexpected ConnectionFailureMsg when already connected");
            return;
        }
        String msg = fException.getMessage();
        // An exception with no message is described by its class name, so a bare ConnectException
        // gives "Failed to connect TCP: ConnectException".
        if(msg == null) msg = fException.getClass().getSimpleName();
        failure(SSHStatus.TCP_CONNECTION_FAILURE, "Failed to connect TCP: " + msg);
    }

}
