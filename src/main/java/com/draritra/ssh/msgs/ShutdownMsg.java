package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;

/**
 * Shutdown message for the SSHState machine.
 */
public class ShutdownMsg extends AMsg {

	public ShutdownMsg(SSHSessionState aSS) {
		super(aSS);
	}

	/**
	 * This message carries nothing, and processing it changes no state.
	 */
	@Override
	public void process() {
		// Processing this message does nothing.
	}

}
