/*
 * Carries the name of an accepted service as one SSH ASCII string. The string constructor with
 * encode builds it for sending, while the buffer constructor with decode reads the name from a
 * received packet.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * A packet to notify of an ssh service request acceptance.
 */
public class SERVICE_ACCEPT extends APacket
{
    private String fServiceName;

    public SERVICE_ACCEPT(String serviceName) {
        super(ESSHPacketType.SERVICE_ACCEPT);
        fServiceName = serviceName;
    }

    public SERVICE_ACCEPT(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.SERVICE_ACCEPT);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // A null result from the string decoder makes decode return false, so a packet without a
        // readable name is rejected.
        fServiceName = Bytes.decodeASCIISSHString(buffer);
        return fServiceName != null;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        // The payload length is taken from the returned array, so the buffer holds exactly the
        // encoded name and nothing after it.
        byte[] nameBytes = Bytes.getSSHASCIIBytes(fServiceName);
        ByteBuffer buffer = encode(nameBytes.length);
        buffer.put(nameBytes);
        buffer.flip();
        return buffer;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SERVICE_ACCEPT: " + fServiceName;
    }

    public String getServiceName() {
        return fServiceName;
    }
}
