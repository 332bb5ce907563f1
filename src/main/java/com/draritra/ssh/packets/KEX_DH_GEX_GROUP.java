/*
 * Decodes a received Diffie-Hellman group-exchange group packet into its prime P and generator G,
 * both SSH multiple-precision integers lying back to back in the payload. The buffer constructor
 * passes the buffer and the expected packet type to the base class, and the two getters expose P
 * and G to the key-exchange code.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class KEX_DH_GEX_GROUP extends APacket
{
    private BigInteger fP;
    private BigInteger fG;

    public KEX_DH_GEX_GROUP(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.KEX_DH_GEX_GROUP);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // P has to be read before G because that is their order in the payload; a null from either
        // read makes decode return false.
        fP = Bytes.decodeMPInt(buffer);
        fG = Bytes.decodeMPInt(buffer);
        return fP != null && fG != null;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KEX_DH_GEX_GROUP");
        sb.append("\n  P: ");
        sb.append(fP.toString());
        sb.append("\n  G: ");
        sb.append(fG.toString());
        return sb.toString();
    }

    public BigInteger getP() {
        return fP;
    }

    public BigInteger getG() {
        return fG;
    }
}
