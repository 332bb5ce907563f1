/*
 * Represents an SSH disconnect message: a 4-byte reason code, a UTF-8 description and an ASCII
 * language tag. The sending constructor copies the code and its text from an EDisconnectReason and
 * leaves the tag empty. decode reads the code, looks it up with EDisconnectReason.getByCode, and
 * fills in the reason text only when a match exists. encode writes the raw code with putInt,
 * followed by the two strings.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.EDisconnectReason;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class DISCONNECT extends APacket
{
    /**
     * This field is set only by decode; after the sending constructor it stays null.
     */
    private EDisconnectReason fDisconnectReason;
    private int fReasonCode;
    private String fReason;
    private String fDescription;
    private String fLanguageTag;

    public DISCONNECT(EDisconnectReason reason, String description)
    {
        super(ESSHPacketType.DISCONNECT);
        fReasonCode = reason.getCode();
        fReason = reason.getDescription();
        fDescription = description;
        fLanguageTag = "";
    }

    public DISCONNECT(ByteBuffer buffer)
    {
        super(buffer, ESSHPacketType.DISCONNECT);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        if (buffer.remaining() < 4) return false;

        // getInt reads the code as a signed int in the buffer's byte order, which is big-endian
        // unless that order was changed.
        fReasonCode = buffer.getInt();
        fDisconnectReason = EDisconnectReason.getByCode(fReasonCode);
        // An unknown code leaves fDisconnectReason and fReason null but keeps the numeric code, so
        // toString prints "reason: null" for it.
        if (fDisconnectReason != null)
            fReason = fDisconnectReason.getDescription();
        fDescription = Bytes.decodeUTF8SSHString(buffer);
        fLanguageTag = Bytes.decodeASCIISSHString(buffer);
        return (fDescription != null && fLanguageTag != null);
    }

    @Override
    protected ByteBuffer encode()
    {
        byte[] descBytes = Bytes.getSSHUTF8Bytes(fDescription);
        byte[] langBytes = Bytes.getSSHASCIIBytes(fLanguageTag);
        // The 4 covers the reason code, which putInt writes raw rather than through Bytes.
        int len = (4 + descBytes.length + langBytes.length);
        ByteBuffer buffer = encode(len);
        buffer.putInt(fReasonCode);
        buffer.put(descBytes);
        buffer.put(langBytes);
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("DISCONNECT: code: ");
        sb.append(fReasonCode);
        sb.append(", reason: ");
        sb.append(fReason);
        sb.append(", description: ");
        sb.append(fDescription);

        return sb.toString();
    }

    public EDisconnectReason getDisconnectReason()
    {
        return fDisconnectReason;
    }

    public int getReasonCode()
    {
        return fReasonCode;
    }

    public String getReason()
    {
        return fReason;
    }

    public String getDescription()
    {
        return fDescription;
    }

    public String getLanguageTag()
    {
        return fLanguageTag;
    }
}
