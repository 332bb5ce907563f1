package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

/**
 * A packet to notify of the start of encryption.
 */
public class NEWKEYS extends APacket
{
    public NEWKEYS() {
        super(ESSHPacketType.NEWKEYS);
    }

    /**
     * Any bytes after the type are left unread.
     */
    public NEWKEYS(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.NEWKEYS);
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
    protected ByteBuffer encode() {
        // The payload is empty, so no bytes are requested beyond what encode(int) adds.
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
        return "NEWKEYS";
    }
}
