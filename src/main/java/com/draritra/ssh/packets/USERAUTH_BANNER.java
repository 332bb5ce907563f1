package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * A packet to notify the client of a banner that should be displayed
 * to the user.
 */
public class USERAUTH_BANNER extends APacket
{
    private String fBanner;
    private String fLanguageTag;

    public USERAUTH_BANNER(ByteBuffer buffer) {
        super(buffer, ESSHPacketType.USERAUTH_BANNER);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // The banner is decoded as UTF-8 and the language tag as ASCII, in wire order. Both must
        // decode.
        fBanner = Bytes.decodeUTF8SSHString(buffer);
        fLanguageTag = Bytes.decodeASCIISSHString(buffer);
        return (fBanner != null) && (fLanguageTag != null);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        // No encoding
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("USERAUTH_BANNER: ");
        // Only the banner is shown; the language tag is left out.
        sb.append(fBanner);
        return sb.toString();
    }

    public String getBanner() {
        return fBanner;
    }

    public String getLanguageTag() {
        return fLanguageTag;
    }
}
