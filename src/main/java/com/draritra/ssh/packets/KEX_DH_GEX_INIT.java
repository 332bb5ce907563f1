/*
 * Builds the outgoing group-exchange init packet, whose payload is the single multiple-precision
 * integer E given to the constructor. It is only used for sending: decode returns true without
 * reading anything.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class KEX_DH_GEX_INIT extends APacket
{
    private BigInteger fE;

    public KEX_DH_GEX_INIT(BigInteger e) {
        super(ESSHPacketType.KEX_DH_GEX_INIT);
        fE = e;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        // The payload is sized by Bytes.encodedSize(fE), the same value whose bytes are written
        // next; flip then sets the limit to the written end and the position back to zero.
        ByteBuffer buffer = encode(Bytes.encodedSize(fE));
        buffer.put(Bytes.getBytes(fE));
        buffer.flip();
        return buffer;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KEX_DH_GEX_INIT:\n  E: ");
        sb.append(fE.toString());
        return sb.toString();
    }
}
