package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.packets.DISCONNECT;

import java.nio.ByteBuffer;

/**
 * A msg from the SSH server to disconnect the session immediately.
 *
 */
public class DisconnectMsg extends AMsg {
    /**
     * Called when the server sends us a disconnect packet. This will stop processing.
     * 
     * @see DISCONNECT
     * 
     */
    public DisconnectMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    @Override
    public void process() {
        final DISCONNECT dis = new DISCONNECT(fBuffer);

        if (!isValid(dis)) {
            return;
        }

        // A valid DISCONNECT always ends the session as a protocol failure. The parsed packet goes
        // along with the failure report.
        failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Received server DISCONNECT message", dis);
    }
}
