/*
 * Builds the Diffie-Hellman key-exchange init message, which carries the BigInteger e. It is
 * send-only: decode reads nothing and reports success. encode sizes the payload with
 * Bytes.encodedSize and then writes Bytes.getBytes(e).
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class KEXDH_INIT extends APacket
{
    private BigInteger fE;

    public KEXDH_INIT(BigInteger e)
    {
        super(ESSHPacketType.KEXDH_INIT);
        fE = e;
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        return true;
    }

    @Override
    protected ByteBuffer encode()
    {
        // encodedSize(fE) must equal the length of getBytes(fE) so that the put fills the payload
        // exactly.
        ByteBuffer buffer = encode(Bytes.encodedSize(fE));
        buffer.put(Bytes.getBytes(fE));
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("KEXDH_INIT:\n");
        sb.append("E: ");
        sb.append(fE.toString());

        return sb.toString();
    }
}
