/*
 * Represents an SSH global request: an ASCII request-type string, a want-reply flag, and
 * request-specific bytes that run to the end of the payload. The sending constructor takes all
 * three from the caller. decode reads them in that order, and encode writes them back the same
 * way. Unlike CHANNEL_REQUEST, decode consumes the trailing bytes with get, leaving no bytes
 * remaining in the buffer.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class GLOBAL_REQUEST extends APacket
{
    private String fRequestType;
    private boolean fWantReply;
    private byte[] fRequestSpecificData;

    public GLOBAL_REQUEST(String requestType, boolean wantReply, byte[] requestSpecificData)
    {
        super(ESSHPacketType.GLOBAL_REQUEST);
        fRequestType = requestType;
        fWantReply = wantReply;
        fRequestSpecificData = requestSpecificData;
    }

    public GLOBAL_REQUEST(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.GLOBAL_REQUEST);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        fRequestType = Bytes.decodeASCIISSHString(buffer);
        // The packet is rejected if no byte is left for the flag. The null check on the type is
        // deferred to the return statement.
        if (!buffer.hasRemaining()) return false;
        fWantReply = Bytes.decodeBoolean(buffer);
        // All bytes left after the flag become the request data, which may be an empty array.
        fRequestSpecificData = new byte[buffer.remaining()];
        buffer.get(fRequestSpecificData);
        return (fRequestType != null);
    }

    @Override
    public ByteBuffer encode()
    {
        byte[] reqType = Bytes.getSSHASCIIBytes(fRequestType);
        byte[] wntRply = Bytes.getBytes(fWantReply);
        // fRequestSpecificData must be non-null, though an empty array adds nothing to the length.
        int len = (reqType.length + wntRply.length + fRequestSpecificData.length);
        ByteBuffer buffer = encode(len);
        buffer.put(reqType);
        buffer.put(wntRply);
        buffer.put(fRequestSpecificData);
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("GLOBAL_REQUEST type: ");
        sb.append(fRequestType);
        sb.append(", want reply: ");
        sb.append(fWantReply);
        sb.append(", request-specific data: ");
        sb.append(fRequestSpecificData.length);
        sb.append(" bytes");

        return sb.toString();
    }

    public String getRequestType()
    {
        return fRequestType;
    }

    public boolean isWantReply()
    {
        return fWantReply;
    }

    public byte[] getTypeSpecificData()
    {
        return fRequestSpecificData;
    }
}
