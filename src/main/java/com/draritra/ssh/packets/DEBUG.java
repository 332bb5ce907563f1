/*
 * Represents an SSH debug message: an always-display flag, a UTF-8 message and an ASCII language
 * tag. The sending constructor sets the tag to the empty string. The buffer constructor passes the
 * payload to APacket, and decode reads the three fields in order. toString shows the flag and
 * message but not the tag.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class DEBUG extends APacket
{
    private boolean fAlwaysDisplay;
    private String fMessage;
    private String fLanguageTag;

    public DEBUG(boolean alwaysDisplay, String message)
    {
        super(ESSHPacketType.DEBUG);
        fAlwaysDisplay = alwaysDisplay;
        fMessage = message;
        fLanguageTag = "";
    }

    public DEBUG(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.DEBUG);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // At least one byte is needed for the flag. The two strings are then read, and their null
        // results decide success.
        if (!buffer.hasRemaining()) return false;
        fAlwaysDisplay = Bytes.decodeBoolean(buffer);
        fMessage = Bytes.decodeUTF8SSHString(buffer);
        fLanguageTag = Bytes.decodeASCIISSHString(buffer);
        // Both strings are decoded before the null check, so the tag read is attempted even when
        // the message read has already failed.
        return (fMessage != null && fLanguageTag != null);
    }

    @Override
    protected ByteBuffer encode()
    {
        byte[] adpBytes = Bytes.getBytes(fAlwaysDisplay);
        byte[] msgBytes = Bytes.getSSHUTF8Bytes(fMessage);
        byte[] lngBytes = Bytes.getSSHASCIIBytes(fLanguageTag);
        // The flag is counted as 1 byte directly rather than as adpBytes.length, so len matches
        // only while getBytes(boolean) returns a single byte.
        int len = (1 + msgBytes.length + lngBytes.length);
        ByteBuffer buffer = encode(len);
        buffer.put(adpBytes);
        buffer.put(msgBytes);
        buffer.put(lngBytes);
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("DEBUG: always display: ");
        sb.append(fAlwaysDisplay);
        sb.append(", message: ");
        sb.append(fMessage);

        return sb.toString();
    }

    public boolean isAlwaysDisplay()
    {
        return fAlwaysDisplay;
    }

    public String getMessage()
    {
        return fMessage;
    }

    public String getLanguageTag()
    {
        return fLanguageTag;
    }
}
