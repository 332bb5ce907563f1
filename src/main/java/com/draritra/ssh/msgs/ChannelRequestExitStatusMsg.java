/*
 * Decodes an exit-status channel request and, if it is valid, reports the channel number and the
 * status value, held as a long, to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_REQUEST_EXIT_STATUS;

import java.nio.ByteBuffer;

public class ChannelRequestExitStatusMsg extends AMsg{

    public ChannelRequestExitStatusMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_REQUEST_EXIT_STATUS pkt = new CHANNEL_REQUEST_EXIT_STATUS(fBuffer);
        if(!isValid(pkt))return;
        long number = pkt.getChannelNumber();

        long status = pkt.getStatus();
        fSS.getChannels().onExitStatus(this, number, status);
    }

}
