/*
 * Represents a global-request failure, whose payload is empty beyond the type code, and can be
 * built either for sending or from a received buffer.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

/**
 * A packet to notify of a global request failure.
 */
public class REQUEST_FAILURE extends APacket
{
    public REQUEST_FAILURE() {
        super(ESSHPacketType.REQUEST_FAILURE);
    }

    public REQUEST_FAILURE(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.REQUEST_FAILURE);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // Empty payload
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    public ByteBuffer encode() {
        // Requests a buffer with zero payload bytes, so after flip only what the base class itself
        // wrote is readable from the start.
        ByteBuffer buffer = encode(0);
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
        sb.append("REQUEST_FAILURE");
        return sb.toString();
    }
}
