/*
 * Represents a channel window-adjust message, whose payload is two 4-byte unsigned integers: the
 * channel number and the number of bytes to add. The sending constructor takes the channel number
 * from the channel's server state and the byte count from the caller. The buffer constructor
 * passes the payload to APacket for decode. encode and decode use the same order, channel number
 * first.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class CHANNEL_WINDOW_ADJUST extends APacket
{
    private Channel fChannel;
    private long fChannelNumber;
    private long fWindowBytes;

    /**
     * windowBytes arrives as an int and is widened into the long field.
     */
    public CHANNEL_WINDOW_ADJUST(Channel channel, int windowBytes)
    {
        super(ESSHPacketType.CHANNEL_WINDOW_ADJUST);
        fChannel = channel;
        fChannelNumber = fChannel.getServerState().getChannelNumber();
        fWindowBytes = windowBytes;
    }

    public CHANNEL_WINDOW_ADJUST(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.CHANNEL_WINDOW_ADJUST);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // Both integers need eight bytes in total, and this is checked once before either read.
        if (buffer.remaining() < 8) return false;
        fChannelNumber = Bytes.decodeUnsignedInt(buffer);
        fWindowBytes = Bytes.decodeUnsignedInt(buffer);
        return true;
    }

    @Override
    public ByteBuffer encode()
    {
        byte[] chnNumb = Bytes.getBytesForUnsignedInt(fChannelNumber);
        byte[] winByts = Bytes.getBytesForUnsignedInt(fWindowBytes);
        // The length is the sum of the two encoded integers, eight bytes when each encodes to
        // four.
        int len = (chnNumb.length + winByts.length);
        ByteBuffer buffer = encode(len);
        buffer.put(chnNumb);
        buffer.put(winByts);
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CHANNEL_WINDOW_ADJUST(");
        sb.append(fChannelNumber);
        sb.append(") adding: ");
        sb.append(fWindowBytes);
        sb.append(" bytes");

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

    public long getWindowBytes()
    {
        return fWindowBytes;
    }
}
