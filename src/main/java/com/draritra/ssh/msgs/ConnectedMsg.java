/*
 * Runs once TCP connects: it replaces the connection timer with a protocol-identification timer,
 * records and sends this side's version line, and starts reading.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;

public class ConnectedMsg extends AMsg{

    private static final String PROTOCOL_VERSION = "SSH-2.0-SNC_SSH_1.0";

    public ConnectedMsg(SSHSessionState ss) {
        super(ss);
    }

    @Override
    public void process() {
        // A repeated notice is ignored, so the timers and the version line are never set up twice.
        if(fSS.isConnectedTCP()){
            warn("Ignoring unexpected ConnectedMsg when already connected");
            return;
        }
        debug("TCP connected");

        cancelTimeout(fSS.getTCPConnectionTimeout());
        fSS.setTCPConnectionTimeout(null);
        fSS.setConnectedTCP(true);

        TimeoutProtocolIDMsg timeoutPeerVersion = new TimeoutProtocolIDMsg(fSS);
        fSS.setProtocolIDTimeout(setTimeout(timeoutPeerVersion.getTimeoutMS("timeout.connection_step"), timeoutPeerVersion));
        fSS.getSendingContext().setProtocolID(PROTOCOL_VERSION);

        // Read interest is set before the version line is queued, and the line ends with CR LF as
        // SSH identification lines require.
        fSS.setReadableInterest();
        sendASCII(PROTOCOL_VERSION + "\r\n");
    }
}
