/*
 * Decodes an exit-status channel request. The base CHANNEL_REQUEST decode reads the common header
 * and leaves the buffer at the type-specific bytes, and one 4-byte unsigned exit status is read
 * from there. Encoding is not provided, and encode returns null.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class CHANNEL_REQUEST_EXIT_STATUS extends CHANNEL_REQUEST
{
    long fExitStatus;

    public CHANNEL_REQUEST_EXIT_STATUS(ByteBuffer buffer)
    {
        super(buffer);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // The packet is rejected if the base decode fails or fewer than four bytes remain for the
        // status. The status is kept in a long.
        if (!super.decode(buffer) || buffer.remaining() < 4) return false;
        fExitStatus = Bytes.decodeUnsignedInt(buffer);
        return true;
    }

    @Override
    public ByteBuffer encode()
    {
        assert(false);
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CHANNEL_REQUEST(");
        sb.append(getChannelNumber());
        sb.append(") type: ");
        sb.append(getRequestType());
        sb.append(", want reply: ");
        sb.append(isWantReply());
        sb.append(", exit status: ");
        sb.append(fExitStatus);

        return sb.toString();
    }

    public long getStatus()
    {
        return fExitStatus;
    }
}
