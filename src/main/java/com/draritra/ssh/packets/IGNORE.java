/*
 * Represents an SSH ignore message whose payload is a single binary string. The no-argument
 * constructor fills it with random filler bytes, and the buffer constructor lets decode read the
 * string back.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.SecureRandomGenerator;

import java.nio.ByteBuffer;

public class IGNORE extends APacket
{
    private byte[] fData;

    public IGNORE()
    {
        super(ESSHPacketType.IGNORE);
        // If nextInt(100) yields 0 to 99, the filler is 25 to 124 bytes long; for example, 0 gives
        // 25 and 99 gives 124.
        fData = new byte[SecureRandomGenerator.nextInt(100) + 25];
        SecureRandomGenerator.nextBytes(fData);
    }

    public IGNORE(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.IGNORE);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        fData = Bytes.decodeBinaryString(buffer);
        return fData != null;
    }

    @Override
    protected ByteBuffer encode()
    {
        // The extra 4 bytes hold the binary string's length prefix, which precedes the data.
        ByteBuffer buffer = encode(fData.length + 4);
        Bytes.encodeBinaryString(buffer, fData);
        buffer.flip();
        return buffer;
    }

    public byte[] getData()
    {
        return fData;
    }

    @Override
    public String toString()
    {
        return "IGNORE";
    }
}
