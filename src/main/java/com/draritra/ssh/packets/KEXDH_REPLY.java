/*
 * Parses the Diffie-Hellman key-exchange reply. It reads, in order, a host key as a binary string,
 * the value f through decodeMPInt, and a signature as a binary string. Only decoding is provided,
 * and encode returns null.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class KEXDH_REPLY  extends APacket
{
    private byte[] fHostKey;
    private BigInteger fF;
    private byte[] fSignature;

    public KEXDH_REPLY(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.KEXDH_REPLY);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        fHostKey = Bytes.decodeBinaryString(buffer);
        if (fHostKey == null) return false;

        // At least four bytes must remain before decodeMPInt is called.
        if (buffer.remaining() < 4) return false;
        fF = Bytes.decodeMPInt(buffer);

        fSignature = Bytes.decodeBinaryString(buffer);
        // Success now rests on the signature read, since the host key was already checked above.
        return (fSignature != null);
    }

    @Override
    protected ByteBuffer encode()
    {
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("KEXDH\n    Host Key: ");
        // toString(byte[]) is a helper inherited from APacket and is used for both byte arrays.
        sb.append(toString(fHostKey));
        sb.append("\n    F: ");
        sb.append(fF.toString());
        sb.append("\n    Signature: ");
        sb.append(toString(fSignature));

        return sb.toString();
    }

    public byte[] getHostKey()
    {
        return fHostKey;
    }

    public BigInteger getF()
    {
        return fF;
    }

    public byte[] getSignature()
    {
        return fSignature;
    }
}
