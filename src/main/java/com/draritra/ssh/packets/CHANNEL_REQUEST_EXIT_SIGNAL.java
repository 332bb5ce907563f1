/*
 * Decodes an exit-signal channel request received from a buffer. It runs the base CHANNEL_REQUEST
 * decode first, which leaves the buffer just after the want-reply flag. It then reads a signal
 * name as an ASCII SSH string, a core-dumped boolean and a UTF-8 error message. Only decoding is
 * supported: encode returns null, and toString reports the parsed signal fields instead of the
 * type-specific byte count.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class CHANNEL_REQUEST_EXIT_SIGNAL extends CHANNEL_REQUEST
{
    String fSignal;
    boolean fCoreDumped;
    String fErrorMessage;

    public CHANNEL_REQUEST_EXIT_SIGNAL(ByteBuffer buffer)
    {
        super(buffer);
    }

    @Override
    protected boolean decode(ByteBuffer buffer)
    {
        // The base fields must be read first so that the buffer sits at the signal name.
        if (!super.decode(buffer)) return false;
        fSignal = Bytes.decodeASCIISSHString(buffer);
        if (buffer.remaining() < 4) return false;
        fCoreDumped = Bytes.decodeBoolean(buffer);
        fErrorMessage = Bytes.decodeUTF8SSHString(buffer);
        // A null error message marks the payload as malformed.
        if (fErrorMessage == null) return false;
        return true;
    }

    @Override
    public ByteBuffer encode()
    {
        assert(false);
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CHANNEL_REQUEST(");
        sb.append(getChannelNumber());
        sb.append(") type: ");
        sb.append(getRequestType());
        sb.append(", want reply: ");
        sb.append(isWantReply());
        sb.append(", signal: ");
        sb.append(fSignal);
        sb.append(", core dumped: ");
        sb.append(fCoreDumped);
        sb.append(", error message: ");
        sb.append(fErrorMessage);

        return sb.toString();
    }

    public String getSignal()
    {
        return fSignal;
    }

    public boolean getCoreDumped()
    {
        return fCoreDumped;
    }

    public String getErrorMessage()
    {
        return fErrorMessage;
    }
}
