package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

/**
 * A packet to notify of a global request success.
 */
public class REQUEST_SUCCESS extends APacket
{
    /**
     * Set by the array constructor, or by decode from the bytes after the type code.
     */
    private byte[] fResponseSpecificData;

    public REQUEST_SUCCESS(byte[] responseSpecificData) {
        super(ESSHPacketType.REQUEST_SUCCESS);
        fResponseSpecificData = responseSpecificData;
    }

    public REQUEST_SUCCESS(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.REQUEST_SUCCESS);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // Any byte array is good
        fResponseSpecificData = new byte[buffer.remaining()];
        buffer.get(fResponseSpecificData);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    public ByteBuffer encode() {
        // The payload is the array as it stands, with no length prefix.
        ByteBuffer buffer = encode(fResponseSpecificData.length);
        buffer.put(fResponseSpecificData);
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
        sb.append("REQUEST_SUCCESS with ");
        sb.append(fResponseSpecificData.length);
        sb.append(" bytes of response-specific data");
        return sb.toString();
    }
}
