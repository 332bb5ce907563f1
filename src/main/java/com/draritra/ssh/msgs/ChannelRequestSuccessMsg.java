/*
 * Decodes CHANNEL_SUCCESS and, if it is valid, reports a successful channel request for its
 * channel number to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_SUCCESS;

import java.nio.ByteBuffer;

public class ChannelRequestSuccessMsg extends AMsg{

    public ChannelRequestSuccessMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_SUCCESS pkt = new CHANNEL_SUCCESS(fBuffer);
        if(!isValid(pkt))return;

        fSS.getChannels().onChannelRequestSuccess(this, pkt.getChannelNumber());
    }

}
