/*
 * Decodes CHANNEL_EXTENDED_DATA and forwards stderr bytes, with their channel number, to the
 * session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_EXTENDED_DATA;

import java.nio.ByteBuffer;

public class ChannelExtendedDataMsg extends AMsg{

    public ChannelExtendedDataMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_EXTENDED_DATA pkt = new CHANNEL_EXTENDED_DATA(fBuffer);
        if(!isValid(pkt))return;

        long number = pkt.getChannelNumber();
        long typeCode = pkt.getDataTypeCode();
        //Only stderr (type 1) extended data is handled
        if(typeCode != 1) {
            // Other type codes are logged and dropped without failing the session, so for example
            // a type 2 packet only produces a warning and its data is discarded.
            warn("Received extended data packet with unexpected type: " + typeCode);
            return;
        }
        byte[] bytesReceived = pkt.getData();
        fSS.getChannels().onExtendedDataReceived(this, number, bytesReceived);

    }

}
