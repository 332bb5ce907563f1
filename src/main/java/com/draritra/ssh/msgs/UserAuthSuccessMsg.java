package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.StatusMsg;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.USERAUTH_SUCCESS;

import java.nio.ByteBuffer;

/**
 * Authentication was successful. start up the connection protocol <code> request = client;
 * S exchanges = { SSH_MSG_USERAUTH_SUCCESS } response = server</code>
 * 
 * <pre>
 * byte SSH_MSG_USERAUTH_SUCCESS
 * </pre>
 * 
 */
public class UserAuthSuccessMsg extends AMsg {

	public UserAuthSuccessMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}

	@Override
	public void process() {
		final USERAUTH_SUCCESS packet = new USERAUTH_SUCCESS(fBuffer);
		if (!isValid(packet)) {
			return;
		}
		// Marked authenticated before READY is posted to the client.
		fSS.setAuthenticated(true);
		// zlib@openssh.com, left aside at NEWKEYS, starts with the next packet in each direction.
		if (fSS.getPendingSendingContext().getCompression().isDelayed()) {
			fSS.getSendingContext().setCompression(fSS.getPendingSendingContext().getCompression());
			fSS.getSendingContext().getCompression().initSending(this);
		}
		if (fSS.getPendingReceivingContext().getCompression().isDelayed()) {
			fSS.getReceivingContext().setCompression(fSS.getPendingReceivingContext().getCompression());
			fSS.getReceivingContext().getCompression().initReceiving(this);
		}
		postSSHClient(new StatusMsg(fSS, SSHStatus.READY, "SSH connected and user is authenticated"));
		// We should not see USERAUTH_BANNER messages any more; make sure we are not expecting them
		doNotExpect(ESSHPacketType.USERAUTH_BANNER);
		// Time to set up our timer
		final TimeoutTicklerMsg msg = new TimeoutTicklerMsg(fSS);
		// The tickler runs every 1000 ms, so the inactivity and rekey limits are checked about
		// once per second.
		fSS.setTicklerTimeout(setPeriodic(1000L, msg));
		
		// After authentication only connection-protocol traffic is expected: global requests and
		// channel packets.
		expect(ESSHPacketType.GLOBAL_REQUEST,
				ESSHPacketType.CHANNEL_OPEN, 
				ESSHPacketType.CHANNEL_OPEN_CONFIRMATION, 
				ESSHPacketType.CHANNEL_OPEN_FAILURE, 
				ESSHPacketType.CHANNEL_CLOSE, 
				ESSHPacketType.CHANNEL_DATA, 
				ESSHPacketType.CHANNEL_EOF, 
				ESSHPacketType.CHANNEL_EXTENDED_DATA, 
				ESSHPacketType.CHANNEL_FAILURE, 
				ESSHPacketType.CHANNEL_REQUEST_EXIT_STATUS, 
				ESSHPacketType.CHANNEL_REQUEST_EXIT_SIGNAL, 
				ESSHPacketType.CHANNEL_SUCCESS, 
				ESSHPacketType.CHANNEL_WINDOW_ADJUST);
	}

}
