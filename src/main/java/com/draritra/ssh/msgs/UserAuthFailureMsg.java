package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.StatusMsg;
import com.draritra.ssh.auth.Auth;
import com.draritra.ssh.auth.AuthMethods;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.USERAUTH_FAILURE;
import com.draritra.ssh.packets.USERAUTH_REQUEST;

import java.nio.ByteBuffer;

/**
 * Authentication failed due to an authentication error for the attempted mechanism. Start the next
 * one; if none are left, the session is done. <code> request = client; S exchanges = {
 * SSH_MSG_USERAUTH_FAILURE } </code>
 * <p>
 * 
 * <pre>
 * byte      SSH_MSG_USERAUTH_FAILURE
 * name-list authentications that can continue
 * boolean   partial success
 * </pre>
 * <p>
 * An SSH_MSG_USERAUTH_FAILURE message will be sent if the authentication request failed, or more
 * authentication is needed. It carries a list of authentications that can continue.
 * 
 * @see USERAUTH_FAILURE
 */
public class UserAuthFailureMsg extends AMsg {

	public UserAuthFailureMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}

	@Override
	public void process() {
		// Parses the failure packet, including the name-list of methods the server will still
		// accept.
		final USERAUTH_FAILURE packet = new USERAUTH_FAILURE(fBuffer, new AuthMethods());
		if (!isValid(packet)) {
			return;
		}
		// The server's remaining methods restrict the choice. Null means no method is left for
		// this credential.
		Auth auth = fSS.getAuthMethods().getAuthMethod(this, fSS, packet.getRemainingMethods());
		if (auth != null) {
			// The chosen method's replies are expected before its request is sent.
			expectOneOf(getTimeoutMS("timeout.connection_step"), "response to user authentication response", auth.getExpected());
			final USERAUTH_REQUEST req = new USERAUTH_REQUEST("ssh-connection", auth, fSS.getCredential());
			sendPacket(req);
		} else {
			// No method is left, so banners are no longer expected. The client gets
			// USER_AUTHENTICATION_FAILURE before the session shuts down.
			doNotExpect(ESSHPacketType.USERAUTH_BANNER);
			postSSHClient(new StatusMsg(fSS, SSHStatus.USER_AUTHENTICATION_FAILURE, "SSH connected, but user not authenticated"));
			shutdown();
		}
	}

}
