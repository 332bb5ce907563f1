/*
 * Runs one remote command on a session channel and watches its output for a password prompt.
 * execute removes carriage returns from the command, posts the exec request and blocks until the
 * status leaves WORKING. After each decoded piece of stdout or stderr is appended, the text from
 * the last newline onward is matched against the prompt pattern. On a match the prompt is removed
 * and the password line is sent through the send-allowance loop, unless the failure text appears
 * just before the prompt, which puts the job in ERROR. EOF is sent once, on the first of an exit
 * status or a server EOF.
 */
package com.draritra.ssh.api.jobs;

import com.glide.util.StringUtil;
import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.ExecInitiateMsg;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecJob extends ACmdJob {

    /**
     * 150 * 1000 = 150,000 ms.
     */
    private static final long DEFAULT_TIMEOUT_MS = 150*1000L; //2.5 minutes
	/**
	 * A longer command sent to a server whose software name contains "dropbear" only triggers a
	 * warning; it is still sent.
	 */
	private static final int MAX_DROPBEAR_LENGTH = 1000;
    private final String fPassword;
    private final Pattern fPromptPattern;
    private final String fPasswordFailPrompt;
    private boolean fEOFSent;

    public ExecJob(SSHSessionState connection, SSHProtocolEngine engine, String password, String promptPattern, String passwordFailPrompt) {
        super(connection, engine);
        // A newline is appended so the remote prompt receives a complete line.
        fPassword = password + "\n";
        // Without a pattern, passwordPromptCheck does nothing.
        fPromptPattern = StringUtil.notNil(promptPattern) ? Pattern.compile(promptPattern) : null;
        fPasswordFailPrompt = passwordFailPrompt;
    }

    public ExecJob(SSHSessionState connection, SSHProtocolEngine engine) {
        this(connection, engine, null, null, null);
    }

    public JobStatus execute(String cmd) {
        return execute(cmd, DEFAULT_TIMEOUT_MS);
    }

    public JobStatus execute(String cmd, long timeoutMS) {
        cmd = normalizeCmdLineEndings(cmd);
        AMsg msg = new ExecInitiateMsg(fState, this, cmd, timeoutMS);

		if ((cmd.length() > MAX_DROPBEAR_LENGTH) &&
				fState.getServerSoftware().toLowerCase().contains("dropbear")) {
			msg.warn("Executing large command. Dropbear ssh server may reject this.");
		}

        fEngine.post(msg);
        fStatus = JobStatus.WORKING;

        return waitForChangedStatus(JobStatus.WORKING);
    }

    @Override
    public void onExitStatus(long exitStatus, String signal, String errMsg, boolean coreDumped, String languageTag) {
        super.onExitStatus(exitStatus, signal, errMsg, coreDumped,languageTag);
        sendEOFIfNotSent();
    }

    @Override
    public void onServerEOF() {
        super.onServerEOF();
        sendEOFIfNotSent();
    }

    private void sendEOFIfNotSent() {
        if(!fEOFSent) {
            sendEOF();
            fEOFSent = true;
        }
    }

    private void passwordPromptCheck(StringBuilder content) {
        if(fPromptPattern != null) {
            //sudo password
            int compareStartIndex = Math.max(0, content.toString().lastIndexOf("\n"));
            String matcherContent = content.substring(compareStartIndex);
            Matcher mat = fPromptPattern.matcher(matcherContent);
            if (mat.find()) {
                int promptOffset = compareStartIndex + mat.start();
                if(fPasswordFailPrompt != null) {
                    // Looks back the failure text's length plus 2 characters before the prompt;
                    // for example, a prompt at 40 with 10-character failure text searches from 28.
                    // An offset of -1 is clamped to 0, and lower offsets skip the check. indexOf
                    // searches to the end of content.
                    int failCompareOffset = promptOffset-fPasswordFailPrompt.length()-2;
                    if(failCompareOffset>-2) {
                        if(failCompareOffset < 0) {
                            failCompareOffset = 0;
                        }
                        if(content.indexOf(fPasswordFailPrompt, failCompareOffset) >= 0) {
                            fStatusDescription = "Sudo password " + (StringUtil.nil(fPassword) ? "Missing" : "Rejected");
                            fStatus = JobStatus.ERROR;
                            return;
                        }
                    }
                }

                ByteBuffer password;
                try {
                    password = ByteBuffer.wrap(fPassword.getBytes("utf-8"));
                } catch (UnsupportedEncodingException e) {
                    //shouldn't happen - utf8 is guaranteed to be supported
                    fStdErr.append(e.getMessage());
                    return;
                }
                // Removing the prompt keeps it out of the returned output and stops it from
                // matching again on the next chunk.
                content.replace(compareStartIndex+mat.start(), compareStartIndex+mat.end(), "");
                // This loop processes further job messages while already inside a data callback,
                // so the prior status is saved and restored unless it became terminal.
                JobStatus savedStatus = fStatus;
                fStatus = JobStatus.DATA_TRANSFER;
                // The allowance is at least BUFFER_SIZE, or larger when the password is longer, so
                // one chunk carries the whole password.
                int bytesToSend = Math.max(BUFFER_SIZE, password.remaining());
                setSendUpTo(bytesToSend);
                // Each pass waits for an allowance or a status change; sendDataChunk then sets the
                // allowance back to zero.
                while(fStatus == JobStatus.DATA_TRANSFER && password.remaining() > 0) {
                    waitForChangedStatusOrSendData();
                    if(fStatus == JobStatus.DATA_TRANSFER) {
                        sendDataChunk(password);
                    }
                }
                if(!fStatus.isTerminal()) {
                    fStatus = savedStatus;
                }
            }
        }
    }

    @Override
    protected void onDataReceived(String s) {
        super.onDataReceived(s);
        // The check runs on the whole accumulated buffer, so a prompt split across packets still
        // matches once it is complete.
        passwordPromptCheck(fStdOut);
    }

    @Override
    protected void onExtendedDataReceived(String s) {
        super.onExtendedDataReceived(s);
        passwordPromptCheck(fStdErr);
    }


}
