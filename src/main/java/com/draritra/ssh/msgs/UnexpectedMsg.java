package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;

/**
 * Holds no buffer, so the content of the unexpected packet is not kept.
 */
public class UnexpectedMsg extends AMsg {

	public UnexpectedMsg(SSHSessionState aSS) {
		super(aSS);
	}

	@Override
	public void process() {
		// Unexpected messages are ignored rather than treated as a fatal error.
	}

}
