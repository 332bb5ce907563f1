package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.REQUEST_FAILURE;

import java.nio.ByteBuffer;

/**
 * Used to process the response message from the server indicating that a global request failed.
 * 
 * @see REQUEST_FAILURE
 */
public class GlobalRequestFailureMsg extends AMsg {

    /**
     * Process the global request failure packet.
     * 
     * @param ss
     *            the associated session state
     * @param bb
     *            incoming byte stream
     */
    public GlobalRequestFailureMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        final REQUEST_FAILURE r = new REQUEST_FAILURE(fBuffer);

        // The packet is only parsed and validated; a failed global request causes no further
        // action here.
        if (!isValid(r)) {
            return;
        }
    }
}
