package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.auth.Auth;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.SERVICE_ACCEPT;
import com.draritra.ssh.packets.USERAUTH_REQUEST;

import java.nio.ByteBuffer;

/**
 * SSH_MSG_SERVICE_ACCEPT received; start authentication <code> request =
 * client; S exchanges = { SSH_MSG_SERVICE_ACCEPT } request_name = "ssh-userauth"; response = server</code>
 * <p>
 * <pre>
 * 
 * byte SSH_MSG_SERVICE_ACCEPT string service_name
 * </pre>
 * <p>
 * To request a service, the client sends a service request. If the server accepts the service, it
 * MUST respond with this message. Otherwise, it MUST disconnect. This generally leads to the
 * disconnection of the TCP connection.
 * <p>
 * 
 * @see SERVICE_REQUEST
 */
public class ServiceAcceptMsg extends AMsg {

	/**
	 * The buffer holds the received SSH_MSG_SERVICE_ACCEPT packet, which process() parses.
	 */
	public ServiceAcceptMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}

	@Override
	public void process() {
		final SERVICE_ACCEPT packet = new SERVICE_ACCEPT(fBuffer);
		if (!isValid(packet)) {
			return;
		}
		
		// An accept is only valid for the service this session requested. Any other service name
		// fails the session with a protocol failure.
		if (!packet.getServiceName().equals(fSS.getRequestedService())) {
			failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Unexpectedly received SERVICE_ACCEPT for service ", packet.getServiceName());
			return;
		}
		
		// Only the user authentication service is handled here.
		if ("ssh-userauth".equals(fSS.getRequestedService())) {
			// A banner may arrive at any point before authentication completes, so it is expected
			// from here on.
			expect(ESSHPacketType.USERAUTH_BANNER);
			// Null means the server has not yet limited the methods, so the first method is picked
			// from the credential alone.
			Auth auth = fSS.getAuthMethods().getAuthMethod(this, fSS, null);
			if (auth != null) {
				expectOneOf(getTimeoutMS("timeout.connection_step"), "response to user authentication response", auth.getExpected());
				// "ssh-connection" names the service to start once authentication succeeds.
				final USERAUTH_REQUEST ua = new USERAUTH_REQUEST("ssh-connection", auth, fSS.getCredential());
				sendPacket(ua);
			} else {
				failure(SSHStatus.USER_AUTHENTICATION_FAILURE, "No auth method found for credential", fSS.getCredential());
			}
		}
	}

}
