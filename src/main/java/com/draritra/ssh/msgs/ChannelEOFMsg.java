/*
 * Decodes a CHANNEL_EOF packet and, if it is valid, tells the session's channels that the peer
 * sent end of file on that channel number.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_EOF;

import java.nio.ByteBuffer;

public class ChannelEOFMsg extends AMsg{

    public ChannelEOFMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_EOF pkt = new CHANNEL_EOF(fBuffer);
        if(!isValid(pkt))return;

        long number = pkt.getChannelNumber();

        fSS.getChannels().onChannelEOF(this, number);
    }

}
