/*
 * Answers a packet the client does not recognize by sending an UNIMPLEMENTED packet that carries
 * the sequence number given to the constructor.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.UNIMPLEMENTED;

public class UnknownMsg extends AMsg {
	private int fSequenceNumber;

	public UnknownMsg(SSHSessionState aSS, int aSequenceNumber) {
		super(aSS);
		fSequenceNumber = aSequenceNumber;
	}

	@Override
	public void process() {
		final UNIMPLEMENTED packet = new UNIMPLEMENTED(fSequenceNumber);
		sendPacket(packet);
	}
}
