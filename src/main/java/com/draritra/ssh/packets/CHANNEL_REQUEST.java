/*
 * Represents an SSH channel request in both directions. The first constructor builds one for
 * sending from a Channel. The buffer constructor hands the raw payload to APacket, and decode
 * parses it. The payload is a 4-byte unsigned channel number, an ASCII SSH string naming the
 * request type, a one-byte want-reply flag, and any trailing type-specific bytes. decode leaves
 * the buffer just after the flag, so subclasses can call it first and then read their own fields.
 * encode writes the same four parts in the same order.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class CHANNEL_REQUEST extends APacket
{
    private Channel fChannel;
    private String fRequestType;
    private long fChannelNumber;
    private boolean fWantReply;
    private byte[] fTypeSpecificData;

    public CHANNEL_REQUEST(Channel channel, String requestType, boolean wantReply, byte[] typeSpecificData)
    {
        super(ESSHPacketType.CHANNEL_REQUEST);
        fChannel = channel;
        fRequestType = requestType;
        // The channel number is taken from the channel's server state rather than passed in, so a
        // null channel throws here.
        fChannelNumber = fChannel.getServerState().getChannelNumber();
        fWantReply = wantReply;
        fTypeSpecificData = typeSpecificData;
    }

    public CHANNEL_REQUEST(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.CHANNEL_REQUEST);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // Four bytes are needed for the channel number, so a shorter payload fails before any
        // read.
        if (buffer.remaining() < 4) return false;
        fChannelNumber = Bytes.decodeUnsignedInt(buffer);
        fRequestType = Bytes.decodeASCIISSHString(buffer);
        // A null request type, or no byte left for the flag, makes decode report failure.
        if (fRequestType == null || !buffer.hasRemaining()) return false;
        fWantReply = Bytes.decodeBoolean(buffer);
        // Any bytes after the flag stay in the buffer, where subclasses read their own fields; a
        // copy of them is kept as the type-specific data.
        fTypeSpecificData = new byte[buffer.remaining()];
        // duplicate() reads through a separate position, so the copy is taken without moving the
        // original buffer past the type-specific bytes.
        buffer.duplicate().get(fTypeSpecificData);
        return true;
    }

    @Override
    public ByteBuffer encode()
    {
        byte[] chnNumb = Bytes.getBytesForUnsignedInt(fChannelNumber);
        byte[] reqType = Bytes.getSSHASCIIBytes(fRequestType);
        byte[] wntRply = Bytes.getBytes(fWantReply);
        // The length is the sum of the four encoded parts. fTypeSpecificData must be non-null,
        // though it may be an empty array.
        int len = (chnNumb.length + reqType.length + wntRply.length + fTypeSpecificData.length);
        ByteBuffer buffer = encode(len);
        buffer.put(chnNumb);
        buffer.put(reqType);
        buffer.put(wntRply);
        buffer.put(fTypeSpecificData);
        // flip makes the written bytes readable from the start of the buffer.
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CHANNEL_REQUEST(");
        sb.append(fChannelNumber);
        sb.append(") type: ");
        sb.append(fRequestType);
        sb.append(", want reply: ");
        sb.append(fWantReply);
        sb.append(", type-specific data: ");
        sb.append(fTypeSpecificData.length);
        sb.append(" bytes");

        return sb.toString();
    }

    public Channel getChannel()
    {
        return fChannel;
    }

    public String getRequestType()
    {
        return fRequestType;
    }

    public long getChannelNumber()
    {
        return fChannelNumber;
    }

    public boolean isWantReply()
    {
        return fWantReply;
    }

    public byte[] getTypeSpecificData()
    {
        return fTypeSpecificData;
    }
}
