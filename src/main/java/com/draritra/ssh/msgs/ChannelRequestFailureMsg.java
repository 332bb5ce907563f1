/*
 * Decodes CHANNEL_FAILURE and, if it is valid, reports a failed channel request for that channel
 * number to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_FAILURE;

import java.nio.ByteBuffer;

public class ChannelRequestFailureMsg extends AMsg{

    public ChannelRequestFailureMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_FAILURE pkt = new CHANNEL_FAILURE(fBuffer);
        if(!isValid(pkt))return;

        long number = pkt.getChannelNumber();
        fSS.getChannels().onChannelRequestFailure(this, number);
    }

}
