package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.packets.UNIMPLEMENTED;

import java.nio.ByteBuffer;

/**
 * SSH_MSG_UNIMPLEMENTED received; inform the application layer and drop out. <code> request =
 * server; S exchanges = { SSH_MSG_UNIMPLEMENTED } </code>
 * <p>
 * 
 * <pre>
 * byte      SSH_MSG_UNIMPLEMENTED
 * uint32    packet sequence number of rejected message
 * </pre>
 * <p>
 * An implementation MUST respond to all unrecognized messages with an SSH_MSG_UNIMPLEMENTED
 * message in the order in which the messages were received. Such messages MUST be otherwise
 * ignored. Later protocol versions may define other messages that MUST be implemented.
 * <p>
 */
public class UnimplementedMsg extends AMsg {
	public UnimplementedMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}
	
	@Override
	public void process() {
		// The sequence number of the rejected packet is not matched against the packets we have sent;
		// any UNIMPLEMENTED reply is treated as a failure.
		final UNIMPLEMENTED packet = new UNIMPLEMENTED(fBuffer);
		// A packet that fails validation stops here, without reporting the UNIMPLEMENTED failure.
		if (!isValid(packet)) {
			return;
		}
		// The parsed packet goes along as detail. Any valid UNIMPLEMENTED ends the session with a
		// protocol failure.
		failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Received server UNIMPLEMENTED message", packet);
	}
}
