/*
 * Decodes a CHANNEL_CLOSE packet and, if it is valid, passes its channel number to the session's
 * channels to handle the close.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_CLOSE;

import java.nio.ByteBuffer;

public class ChannelCloseMsg extends AMsg{

    public ChannelCloseMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_CLOSE pkt = new CHANNEL_CLOSE(fBuffer);
        if(!isValid(pkt))return;
        long number = pkt.getChannelNumber();

        fSS.getChannels().onChannelClose(this, number);
    }

}
