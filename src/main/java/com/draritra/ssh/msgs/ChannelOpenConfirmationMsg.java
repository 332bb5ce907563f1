/*
 * Decodes CHANNEL_OPEN_CONFIRMATION and, if it is valid, hands the whole packet to the session's
 * channels instead of only its channel number.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_OPEN_CONFIRMATION;

import java.nio.ByteBuffer;

public class ChannelOpenConfirmationMsg extends AMsg{

    public ChannelOpenConfirmationMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_OPEN_CONFIRMATION pkt = new CHANNEL_OPEN_CONFIRMATION(fBuffer);
        if(!isValid(pkt))return;

        fSS.getChannels().onChannelOpenConfirmed(this, pkt);
    }

}
