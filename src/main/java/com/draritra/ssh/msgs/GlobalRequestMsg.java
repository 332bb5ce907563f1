package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.GLOBAL_REQUEST;
import com.draritra.ssh.packets.REQUEST_FAILURE;

import java.nio.ByteBuffer;

/**
 * Used to process a global request from the server. Global requests are not supported, so a failure response is
 * always sent back.
 * 
 * @see GLOBAL_REQUEST
 */
public class GlobalRequestMsg extends AMsg {

    /**
     * Process the global request packet.
     * 
     * @param ss
     *            the associated session state
     * @param bb
     *            incoming byte stream
     */
    public GlobalRequestMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        final GLOBAL_REQUEST r = new GLOBAL_REQUEST(fBuffer);

        // Invalid packets get no reply at all.
        if (!isValid(r)) {
            return;
        }

        // Every valid global request is answered with REQUEST_FAILURE, whatever it names.
        REQUEST_FAILURE pckt = new REQUEST_FAILURE();
        sendPacket(pckt);
    }
}
