/*
 * Fails the connection for lack of an SSH protocol ID string, unless the session's protocol ID
 * timeout is already null.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

public class TimeoutProtocolIDMsg extends AMsg {

	public TimeoutProtocolIDMsg(SSHSessionState aSS) {
		super(aSS);
	}

	@Override
	public void process() {
		if (fSS.getProtocolIDTimeout() != null) {
			failure(SSHStatus.SSH_CONNECTION_FAILURE, "Timed out while waiting for SSH protocol ID string");
		}
	}

}
