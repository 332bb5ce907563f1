/*
 * Describes the keyboard-interactive method. Its request body is two zero values built with
 * Bytes.getBytes, and it ignores the credential. It is offered only over an encrypted sending
 * cipher with a non-nil password. Its expected replies add the info request to failure and
 * success.
 */
package com.draritra.ssh.auth;

import com.glide.util.StringUtil;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.Bytes;

/**
 * Starts a keyboard interactive SSH auth.
 */
public class KeyboardInteractiveAuth extends Auth {

	public KeyboardInteractiveAuth(int order, boolean supported) {
		super("keyboard-interactive", order, supported);
	}

	@Override
	public byte[] encodeRequest(SSHCredential credential) {
		byte[] lang = Bytes.getBytes(0); // TODO: construct language string
		byte[] subs = Bytes.getBytes(0); // TODO: construct submethods string
		return Bytes.concat(lang, subs);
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
		// USERAUTH_INFO_REQUEST is listed because the server may answer with prompts instead of a
		// final verdict.
		return new ESSHPacketType[] {ESSHPacketType.USERAUTH_FAILURE, ESSHPacketType.USERAUTH_SUCCESS, ESSHPacketType.USERAUTH_INFO_REQUEST } ;
	}
}
