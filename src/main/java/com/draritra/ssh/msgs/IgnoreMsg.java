package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.IGNORE;

import java.nio.ByteBuffer;

/**
 * The only thing this "processes" is the debug messages if needed.
 * 
 * @see IGNORE
 */
public class IgnoreMsg extends AMsg {

    /**
     * Wraps the Ignore packet received from the server; its content is discarded.
     * 
     * @param ss
     *            the associated session state
     * @param bb
     *            incoming byte stream
     */
    public IgnoreMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        final IGNORE pckt = new IGNORE(fBuffer);

        if (!isValid(pckt)) {
            return;
        }
        // Ignored data only reaches the debug log. Nothing else in the session changes.
        debug("Ignore data:\n  ", ByteBuffer.wrap(pckt.getData()));
    }
}
