/*
 * process contains only a false assertion, so with assertions enabled, calling it throws
 * AssertionError.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;

import java.nio.ByteBuffer;

public class ChannelRequestMsg extends AMsg{

    public ChannelRequestMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        assert false;
    }

}
