/*
 * Carries the sequence number of a packet that was not recognised, as a single 4-byte int. It can
 * be built from a number for sending or decoded from a received buffer.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

/**
 * The packet that is received when an SSH client sends an unknown packet number
 * to the server.
 */
public class UNIMPLEMENTED extends APacket
{
    private int fSequenceNumber;

    public UNIMPLEMENTED(int seq) {
        super(ESSHPacketType.UNIMPLEMENTED);
        fSequenceNumber = seq;
    }

    public UNIMPLEMENTED(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.UNIMPLEMENTED);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // With fewer than 4 bytes left the sequence number is missing, so decode returns false
        // instead of letting getInt throw BufferUnderflowException.
        if (buffer.remaining() < 4) {
            return false;
        }
        fSequenceNumber = buffer.getInt();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        // The payload is exactly the 4-byte int; since Java ints are signed, a sequence number
        // above 2147483647 shows as negative in the getter and in toString.
        ByteBuffer buffer = encode(4);
        buffer.putInt(fSequenceNumber);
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
        sb.append("UNIMPLEMENTED: packet sequence number: ");
        sb.append(fSequenceNumber);
        return sb.toString();
    }

    public int getSequenceNumber() {
        return fSequenceNumber;
    }
}
