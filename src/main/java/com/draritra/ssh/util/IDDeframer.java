package com.draritra.ssh.util;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDDeframer {
    /**
     * Skips any lines before a line that starts with "SSH-". Group 2 is that line without its
     * terminator, group 3 the major version 1 or 2, group 4 the minor digits, group 5 the software
     * version up to whitespace, and group 6 the optional text after a space.
     */
    static private Pattern PAT_PROTOCOL_VERSION_PARSE = Pattern.compile("([\\s\\S]*?)^(SSH-([12])\\.(\\d+)-([^\\s]+)(?: (.*?))?)\\r?\\n", Pattern.MULTILINE);
    private String fPreID;
    private String fMajorVersion;
    private String fMinorVersion;
    private String fSoftwareVersion;
    private String fComments;
    private String fProtocolID;

    /**
     * Deframe the protocol ID.
     * @param buffer The buffer containing the ID.
     * @param start The place the ID starts.  Note, must use absolute positions into
     * the buffer and not factor in the buffer's actual start position, i.e. just use
     * the same value you read out of the buffer starting from the first byte.  The
     * buffer's position and limit are restored before returning.
     * @return the position to resume at.  That is, the position in the buffer after
     * the ID ends.  Note, the returned value has not factored in the master buffer's
     * position.  Also, this will return 0 if no ID is found.
     */
    public int deframe(ByteBuffer buffer, int start) {
        int origPos = buffer.position();
        int origLim = buffer.limit();
        // The flip makes decoding cover bytes 0 through the current write position, which is why
        // start and the returned offset are absolute.
        buffer.flip();
        String msg = Bytes.decodeASCIIString(buffer);
        Matcher mat = PAT_PROTOCOL_VERSION_PARSE.matcher(msg);
        int result = 0;
        // Returns 0 when no complete ID line is present yet. Text between start and the ID line
        // becomes the pre-ID.
        if (mat.find(start)) {
            result = mat.end();
            // The pre-ID is decoded again from the raw bytes as UTF-8. It is empty when the ID
            // line begins exactly at start.
            fPreID = (mat.start(2) > start) ? decodeUTF(buffer, start, mat.start(2)) : "";
            fProtocolID= mat.group(2);
            fMajorVersion = mat.group(3);
            fMinorVersion = mat.group(4);
            fSoftwareVersion = mat.group(5);
            // groupCount() is always 6 for this pattern; group(6) is null when the line has no
            // comment part.
            fComments = (mat.groupCount() >= 6) ? mat.group(6) : "";
        }
        // Undoes the flip so the caller can keep appending to the buffer.
        buffer.position(origPos);
        buffer.limit(origLim);
        return result;
    }

    /**
     * Decode the ID.  It's ASCII, except for sections in the pre-ID.  However,
     * we don't know when the pre-ID stops so just decode using UTF8 all the way
     * down.
     */
    private String decodeUTF(ByteBuffer buffer, int start, int end) {
        // Start by grabbing the substring from between start and end.  We cannot
        // use the Bytes.decodeUTF8String on the original buffer since it's greedy
        // and eats the entire buffer.
        ByteBuffer pb = ByteBuffer.allocate(end - start);
        byte [] ba = new byte[end - start];
        for (int i = 0; i < end - start; i++) {
            // Absolute get does not move the source buffer's position.
            ba[i] = buffer.get(start + i);
        }
        pb.put(ba);
        pb.flip();

        return Bytes.decodeUTF8String(pb);
    }

    public String getPreID() {
        return fPreID;
    }

    public String getMajorVersion() {
        return fMajorVersion;
    }

    public String getMinorVersion() {
        return fMinorVersion;
    }

    public String getSoftwareVersion() {
        return fSoftwareVersion;
    }

    public String getComments() {
        return fComments;
    }

    /**
     * @return the full identification line, without the line terminator.
     */
    public String getProtocolID() {
        return fProtocolID;
    }
}
