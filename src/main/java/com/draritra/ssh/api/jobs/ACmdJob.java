package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.msgs.GetTerminalMsg;
import com.draritra.ssh.msgs.OpenSessionChannelMsg;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public abstract class ACmdJob extends AJob {

    protected StringBuilder fStdOut;
    protected boolean fTextMode;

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
        onDataReceived(Bytes.decodeUTF8String(ByteBuffer.wrap(data)));
        windowFreed(data.length);
    }

    protected void onExtendedDataReceived(String s) {
        fStdErr.append(s);
    }

    @Override
    public void onExtendedDataReceived(byte[] data) {
        onExtendedDataReceived(Bytes.decodeUTF8String(ByteBuffer.wrap(data)));
        windowFreed(data.length);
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
