/*
 * Reports a protocol failure when a wait for expected packets runs out, but only if the session's
 * expected-packet tracker returns true from timedOut for this message.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

public class TimeoutOfExpectedMsg extends AMsg {
	private String fDescription;
	/**
	 * Opaque object stored and returned as given; this class never reads it itself.
	 */
	private Object fHandle;

	public TimeoutOfExpectedMsg(SSHSessionState aSS, String aDescription) {
		super(aSS);
		fDescription = aDescription;
	}

	@Override
	public void process() {
		if (fSS.getExpected().timedOut(this)) {
			failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Timed out while waiting for " + fDescription);
		}
	}

	public void setHandle(Object handle) {
		fHandle = handle;
	}

	public Object getHandle() {
		return fHandle;
	}

}
