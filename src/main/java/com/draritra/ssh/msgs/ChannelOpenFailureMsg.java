/*
 * Decodes CHANNEL_OPEN_FAILURE and, if it is valid, reports the channel number, reason and
 * description to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_OPEN_FAILURE;

import java.nio.ByteBuffer;

public class ChannelOpenFailureMsg extends AMsg{

    public ChannelOpenFailureMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_OPEN_FAILURE pkt = new CHANNEL_OPEN_FAILURE(fBuffer);
        if(!isValid(pkt))return;

        fSS.getChannels().onChannelOpenFailed(this, pkt.getChannelNumber(), pkt.getReason(), pkt.getDescription());
    }

}
