/*
 * Describes the password method. isValid approves it only when the sending cipher is not none and
 * the credential has a non-nil password. encodeRequest then writes a boolean flag followed by the
 * password as an SSH UTF-8 string.
 */
package com.draritra.ssh.auth;

import com.glide.util.StringUtil;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Starts a password SSH auth.
 */
public class PasswordAuth extends Auth {
	/**
	 * Private and not assigned in this class, so the encoded flag is false.
	 */
	private boolean fChangePassword;

	public PasswordAuth(int order, boolean supported) {
		super("password", order, supported);
	}

	@Override
	public byte[] encodeRequest(SSHCredential credential) {
		byte[] boolBytes = Bytes.getBytes(fChangePassword);
		byte[] pswdBytes = Bytes.getSSHUTF8Bytes(credential.getPassword());
		return Bytes.concat(boolBytes, pswdBytes);
	}

	@Override
	public boolean isValid(AMsg msg, SSHSessionState state) {
		// never send a password over an unencrypted connection
		if (state.getSendingContext().getCipher().isNone()) {
			return false;
		}
		SSHCredential cred = state.getCredential();
		return StringUtil.notNil(cred.getPassword());
	}

	@Override
	public ESSHPacketType[] getExpected() {
		return new ESSHPacketType[] {ESSHPacketType.USERAUTH_FAILURE, ESSHPacketType.USERAUTH_SUCCESS } ;
	}
}
