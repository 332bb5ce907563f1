/*
 * Every valid channel open request from the peer is answered with a refusal packet, and nothing is
 * opened on this side.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.EChannelOpenFailureReason;
import com.draritra.ssh.packets.CHANNEL_OPEN;
import com.draritra.ssh.packets.CHANNEL_OPEN_FAILURE;

import java.nio.ByteBuffer;

/** Rejects channel open requests from the peer with SSH_OPEN_ADMINISTRATIVELY_PROHIBITED */
public class ChannelOpenMsg extends AMsg{

    public ChannelOpenMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_OPEN pkt = new CHANNEL_OPEN(fBuffer);
        if(!isValid(pkt))return;
        // The refusal carries the channel number read from the request, so the peer can match it
        // to its own open attempt.
        CHANNEL_OPEN_FAILURE cof = new CHANNEL_OPEN_FAILURE(pkt.getChannelNumber(),
                EChannelOpenFailureReason.SSH_OPEN_ADMINISTRATIVELY_PROHIBITED);

        sendPacket(cof);
    }

}
