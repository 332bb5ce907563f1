/*
 * Describes the none method, which sends an empty body. AuthMethods falls back to it when no
 * server method list is given, and it is usable whenever the credential has a user name.
 */
package com.draritra.ssh.auth;

import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;

/**
 * Sends no authentication data, causing auth methods to be returned.
 */
public class NoneAuth extends Auth {

	public NoneAuth(int order, boolean supported) {
		super("none", order, supported);
	}

	@Override
	public byte[] encodeRequest(SSHCredential credential) {
		return new byte[0];
	}

	@Override
	public boolean isValid(AMsg msg, SSHSessionState state) {
		// Only a null user name rejects it.
		return state.getCredential().getUserName() != null;
	}

	@Override
	public ESSHPacketType[] getExpected() {
		return new ESSHPacketType[] {ESSHPacketType.USERAUTH_FAILURE, ESSHPacketType.USERAUTH_SUCCESS } ;
	}
}
