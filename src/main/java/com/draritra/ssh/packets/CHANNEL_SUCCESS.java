/*
 * Carries a channel-success message whose payload is only a 4-byte unsigned channel number. The
 * buffer constructor hands the payload to APacket, and decode reads the number. encode writes the
 * number back as the whole payload.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class CHANNEL_SUCCESS extends APacket
{
    private Channel fChannel;
    private long fChannelNumber;

    public CHANNEL_SUCCESS(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.CHANNEL_SUCCESS);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // A payload shorter than four bytes cannot hold the channel number and is rejected. Any
        // bytes after the number are ignored.
        if (buffer.remaining() < 4) return false;
        fChannelNumber = Bytes.decodeUnsignedInt(buffer);
        return true;
    }

    @Override
    public ByteBuffer encode()
    {
        byte[] sndChan = Bytes.getBytesForUnsignedInt(fChannelNumber);
        // The payload length is just the length of the encoded channel number.
        int len = sndChan.length;
        ByteBuffer buffer = encode(len);
        buffer.put(sndChan);
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CHANNEL_SUCCESS(");
        sb.append(fChannelNumber);
        sb.append(")");

        return sb.toString();
    }

    public Channel getChannel()
    {
        return fChannel;
    }

    public long getChannelNumber()
    {
        return fChannelNumber;
    }
}
