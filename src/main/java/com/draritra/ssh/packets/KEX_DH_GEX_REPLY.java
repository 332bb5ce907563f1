/*
 * Decodes the server's group-exchange reply into three fields read in wire order: the host key
 * blob, the server's multiple-precision value F and the signature blob. Only the buffer
 * constructor exists, so instances come solely from received packets, and the getters hand the
 * fields to later key-exchange steps.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class KEX_DH_GEX_REPLY extends APacket
{
    private byte[] fHostKey;
    private BigInteger fF;
    private byte[] fSignature;

    public KEX_DH_GEX_REPLY(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.KEX_DH_GEX_REPLY);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // Each read moves the buffer position, so the order must stay binary string, mpint, binary
        // string; a null from any of the three makes decode return false.
        fHostKey = Bytes.decodeBinaryString(buffer);
        fF = Bytes.decodeMPInt(buffer);
        fSignature = Bytes.decodeBinaryString(buffer);
        return fHostKey != null &&
               fF != null &&
               fSignature != null;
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
        sb.append("KEX_DH_GEX_REPLY\n    Host Key: ");
        sb.append(toString(fHostKey));
        sb.append("\n    F: ");
        sb.append(fF.toString());
        sb.append("\n    Signature: ");
        sb.append(toString(fSignature));
        return sb.toString();
    }

    public byte[] getHostKey() {
        return fHostKey;
    }

    public BigInteger getF() {
        return fF;
    }

    public byte[] getSignature() {
        return fSignature;
    }
}
