/*
 * Decodes a CHANNEL_DATA packet and, if it is valid, forwards its channel number and payload bytes
 * to the session's channels; an invalid packet fails the session through isValid.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_DATA;

import java.nio.ByteBuffer;

public class ChannelDataMsg extends AMsg{

    public ChannelDataMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_DATA pkt = new CHANNEL_DATA(fBuffer);
        if(!isValid(pkt))return;

        long number = pkt.getChannelNumber();
        byte[] bytesReceived = pkt.getData();
        fSS.getChannels().onDataReceived(this, number, bytesReceived);
    }

}
