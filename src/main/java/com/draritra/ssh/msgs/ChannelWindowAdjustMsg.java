/*
 * Decodes CHANNEL_WINDOW_ADJUST and, if it is valid, forwards the channel number and the number of
 * window bytes granted by the peer to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_WINDOW_ADJUST;

import java.nio.ByteBuffer;

public class ChannelWindowAdjustMsg extends AMsg{

    public ChannelWindowAdjustMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_WINDOW_ADJUST pkt = new CHANNEL_WINDOW_ADJUST(fBuffer);
        if(!isValid(pkt))return;

        long number = pkt.getChannelNumber();
        long bytes = pkt.getWindowBytes();

        fSS.getChannels().onWindowAdjust(this, number, bytes);
    }

}
