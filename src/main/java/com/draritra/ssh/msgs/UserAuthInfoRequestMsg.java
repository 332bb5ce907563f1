/*
 * Answers a keyboard-interactive info request by giving the credential's password to every prompt,
 * then sends the responses once the possible replies are registered.
 */
package com.draritra.ssh.msgs;

import com.google.common.collect.Lists;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.USERAUTH_INFO_REQUEST;
import com.draritra.ssh.packets.USERAUTH_INFO_RESPONSE;

import java.nio.ByteBuffer;
import java.util.List;

public class UserAuthInfoRequestMsg extends AMsg {

	public UserAuthInfoRequestMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}

	@Override
	public void process() {
		final USERAUTH_INFO_REQUEST packet = new USERAUTH_INFO_REQUEST(fBuffer);
		if (!isValid(packet)) {
			return;
		}
		List<String> responses = Lists.newArrayList();
		// There is one response per prompt, in prompt order. For example, two prompts give the
		// same password twice, and zero prompts send an empty list.
		final int num = packet.getPrompts().size();
		for (int i = 0; i < num; i++) {
			responses.add(fSS.getCredential().getPassword());
		}
		// We have a password; maybe it was accepted, or maybe it was not. Or more info requests.
		expectOneOf(getTimeoutMS("timeout.connection_step"), "", ESSHPacketType.USERAUTH_SUCCESS, ESSHPacketType.USERAUTH_FAILURE,
				ESSHPacketType.USERAUTH_INFO_REQUEST);
		// The expected replies are registered before this send, with the connection_step timeout,
		// and an empty description for the timeout message.
		final USERAUTH_INFO_RESPONSE ir = new USERAUTH_INFO_RESPONSE(responses);
		sendPacket(ir);
	}

}
