package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.EDisconnectReason;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.DISCONNECT;
import com.draritra.ssh.packets.GLOBAL_REQUEST;

/**
 * This timeout fires periodically and is responsible for checking
 * for inactivity and keeping the session alive by sending a 
 * keepalive global request if necessary, and for starting a new
 * key negotiation when too much time or data has passed.
 */
public class TimeoutTicklerMsg extends AMsg {

	public TimeoutTicklerMsg(SSHSessionState aSS) {
		super(aSS);
	}

	@Override
	public void process() {
		// Without a session the connection is torn down, unless shutdown has already begun. In
		// both cases the inactivity and rekey checks are skipped.
		if (!fSS.haveSession()) {
			if (!fSS.isShutdown()) {
				failure(SSHStatus.SESSION_ABANDONED, "Session abandoned; shutting it down");
				// Cause the session to shutdown.
				DISCONNECT dmsg = new DISCONNECT(EDisconnectReason.BY_APPLICATION, "Session abandoned");
				sendPacket(dmsg);
			}
			return;
		}
		// The setting is in seconds, e.g. 60 gives 60000 ms.
		long maxMS = getConfiguration().getInt("inactivity_seconds.max")*1000;
		if (maxMS < fSS.getTimeSinceLastActivityMS()) {
			// It's been too long!  Send a global request and expect
			// the REQUEST_FAILURE back.
			expect(ESSHPacketType.REQUEST_FAILURE);
			final GLOBAL_REQUEST gr = new GLOBAL_REQUEST("keepalive-tickler", true, new byte[0]);
			sendPacket(gr);
		}
		
		maxMS = getConfiguration().getInt("rekey_secs")*1000;
		// The 1024L keeps the product long, e.g. rekey_mb 4096 gives 4294967296 bytes, which is
		// past int range.
		final long maxBytes = getConfiguration().getInt("rekey_mb")*1024L*1024;
		// Either limit on its own triggers a new key negotiation.
		boolean overTime = maxMS < fSS.getTimeSinceLastKeyNegotiationMS();
		boolean overBytes = maxBytes < fSS.getBytesTransferredSinceLastKeyNegotiation();
		if (overTime || overBytes) {
			// Conditions are right for sending a new key generation.
			fSS.resetBytesTransferredSinceLastKeyNegotiation();
			fSS.resetTimeSinceLastKeyNegotiation();
			fSS.clientInitiate(this);
		}
	}

}
