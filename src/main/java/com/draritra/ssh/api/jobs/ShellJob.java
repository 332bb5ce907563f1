package com.draritra.ssh.api.jobs;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.msgs.ShellInitiateMsg;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class ShellJob extends ACmdJob {
	private ByteBuffer fCmd;

	public ShellJob(SSHSessionState state, SSHProtocolEngine engine) {
		super(state, engine);
	}

	/**
	 * Blocks until the status moves away from WORKING and returns the new status.
	 */
	public JobStatus startShell() {
		ShellInitiateMsg msg = new ShellInitiateMsg(fState, this);
		fEngine.post(msg);
		fStatus = JobStatus.WORKING;
		return waitForChangedStatus(JobStatus.WORKING);
	}
	
	//true if all the cmd was sent without error; false otherwise
	public boolean sendCommand(String cmd) {  //insures there's a \n on the tail end
		//copy the cmd into fCmd as retries may take place
		if (fCmd == null) {
			// An empty command becomes "\n", and any command not already ending in a newline gets
			// one.
			String normalized = normalizeCmdLineEndings(cmd);
			if (normalized.length() == 0 || normalized.charAt(normalized.length()-1) != '\n')
				normalized += '\n';
			// Sent as UTF-8 bytes, so the amount sent is counted in bytes, not characters.
			fCmd = ByteBuffer.wrap(Bytes.getUTF8Bytes(normalized));
		}
		
		//the command may need to be sent in strides; retry as needed until the cmd is sent
		processQueuedMessages();
		// Stops when every byte has been sent or the status leaves DATA_TRANSFER.
		while (fStatus == JobStatus.DATA_TRANSFER && fCmd.remaining()>0) {
			waitForChangedStatusOrSendData();
			if (fStatus == JobStatus.DATA_TRANSFER)
				sendDataChunk(fCmd);
		}
		// Reset on every exit, so the next call always builds a fresh buffer from its own
		// argument.
		fCmd = null;
		return fStatus == JobStatus.DATA_TRANSFER;
	}
}
