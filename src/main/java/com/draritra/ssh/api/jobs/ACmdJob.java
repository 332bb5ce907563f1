package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.msgs.GetTerminalMsg;
import com.draritra.ssh.msgs.OpenSessionChannelMsg;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public abstract class ACmdJob extends AJob {

    protected StringBuilder fStdOut;
    protected boolean fTextMode;
    // The bytes of a last character that a packet cut short, kept for the next packet of the stream.
    private byte[] fStdOutRest = new byte[0];
    private byte[] fStdErrRest = new byte[0];

    public ACmdJob(SSHSessionState connection, SSHProtocolEngine engine) {
        super(connection, engine);
        fStdOut = new StringBuilder();
    }

    @Override
    public JobStatus open() {
        //open session channel
        OpenSessionChannelMsg msg = new OpenSessionChannelMsg(fState, this);
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;

        return waitForChangedStatus(JobStatus.WORKING);
    }

    public JobStatus getPseudoTerminal(TerminalInfo info) {
        GetTerminalMsg msg = new GetTerminalMsg(fState, this, info);
        fEngine.post(msg);
        fStatus = JobStatus.WORKING;
        fTextMode = true;
        return waitForChangedStatus(JobStatus.WORKING);
    }

    protected void onDataReceived(String s) {
        fStdOut.append(s);
    }

    public void onDataReceived(byte[] data) {
        ByteBuffer bytes = ByteBuffer.wrap(Bytes.concat(fStdOutRest, data));
        onDataReceived(decodeWholeCharacters(bytes));
        fStdOutRest = Bytes.getBytes(bytes);
        windowFreed(data.length);
    }

    protected void onExtendedDataReceived(String s) {
        fStdErr.append(s);
    }

    @Override
    public void onExtendedDataReceived(byte[] data) {
        ByteBuffer bytes = ByteBuffer.wrap(Bytes.concat(fStdErrRest, data));
        onExtendedDataReceived(decodeWholeCharacters(bytes));
        fStdErrRest = Bytes.getBytes(bytes);
        windowFreed(data.length);
    }

    /**
     * Decodes UTF-8 up to a last character that the bytes cut short, which stays in the buffer.
     * Malformed bytes become NUL characters, as in Bytes.decodeUTF8String.
     */
    private static String decodeWholeCharacters(ByteBuffer bytes) {
        CharBuffer chars = CharBuffer.allocate(bytes.remaining());
        StandardCharsets.UTF_8.newDecoder().replaceWith("\u0000")
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(bytes, chars, false);
        return chars.flip().toString();
    }

    public String getStdOut() {
        String rv = fStdOut.toString();
        fStdOut.setLength(0);
        if(fTextMode) {
            rv = rv.replace("\r\n", "\n");
        }
        return rv;
    }

    public String getStdErr() {
        String rv = fStdErr.toString();
        fStdErr.setLength(0);
        return rv;
    }

    public long getExitStatus() {
        return fExitStatus;
    }

    protected static String normalizeCmdLineEndings(String cmd) {
        return cmd.replaceAll("\r", "");
    }
}
