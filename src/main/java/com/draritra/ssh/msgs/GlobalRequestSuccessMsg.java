package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.REQUEST_SUCCESS;

import java.nio.ByteBuffer;

/**
 * Used to process the response message from the server indicating that a global request succeeded.
 * 
 * @see REQUEST_SUCCESS
 */
public class GlobalRequestSuccessMsg extends AMsg {

    /**
     * Process the global request success packet.
     * 
     * @param ss
     *            the associated session state
     * @param bb
     *            incoming byte stream
     */
    public GlobalRequestSuccessMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        final REQUEST_SUCCESS r = new REQUEST_SUCCESS(fBuffer);

        // The packet is only parsed and validated; a successful global request causes no further
        // action here.
        if (!isValid(r)) {
            return;
        }
    }
}
