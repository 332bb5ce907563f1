/*
 * Turns a failed write into a session failure. The byte count is checked first: a negative count
 * reports the server closing the connection, otherwise a present exception reports a protocol
 * failure.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

import java.io.IOException;

/**
 * Failed to write to the connection.
 */
public class WriteFailureMsg extends AMsg {
	private IOException fException;
	private int fBytesWritten;

	public WriteFailureMsg(SSHSessionState aSS, IOException aException, int aBytesWritten) {
		super(aSS);
		fException = aException;
		fBytesWritten = aBytesWritten;
	}
	
	@Override
	public void process() {
		// Once the session is shut down, failures are no longer reported.
		if (fSS.isShutdown()) {
			return;
		}
		if (fBytesWritten < 0) {
			failure(SSHStatus.TCP_CONNECTION_DROPPED, "Connection unexpectedly closed by SSH server");
		} else if (fException != null) {
			failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Error when writing, connection closed: ", fException.getMessage());
		}
	}

}
