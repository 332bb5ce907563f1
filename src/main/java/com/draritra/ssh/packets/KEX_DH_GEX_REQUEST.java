/*
 * Builds the client's request for a Diffie-Hellman group, stating a minimum, preferred and maximum
 * group size. Only encoding matters here; decode returns true without reading.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

public class KEX_DH_GEX_REQUEST extends APacket
{
    private int fMin;
    private int fPreferred;
    private int fMax;

    public KEX_DH_GEX_REQUEST(int min, int preferred, int max) {
        super(ESSHPacketType.KEX_DH_GEX_REQUEST);
        fMin = min;
        fPreferred = preferred;
        fMax = max;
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
        // The payload is exactly 12 bytes, three 4-byte ints in the order min, preferred, max; the
        // values are written as given, with no check that min is at most preferred and preferred
        // at most max.
        ByteBuffer buffer = encode(12);
        buffer.putInt(fMin);
        buffer.putInt(fPreferred);
        buffer.putInt(fMax);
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
        sb.append("KEX_DH_GEX_REQUEST: min: ");
        sb.append(fMin);
        sb.append(", preferred: ");
        sb.append(fPreferred);
        sb.append(", max: ");
        sb.append(fMax);
        return sb.toString();
    }
}
