package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.USERAUTH_BANNER;

import java.nio.ByteBuffer;

/**
 * Convert a SSH_MSG_USERAUTH_BANNER to string <code> request = server; S exchanges = {
 * SSH_MSG_USERAUTH_BANNER } </code> <br>
 * 
 * <pre>
 * byte      SSH_MSG_USERAUTH_BANNER
 * string    banner message in ISO-10646 UTF-8 encoding
 * string    language tag
 * </pre>
 */
public class UserAuthBannerMsg extends AMsg {

	public UserAuthBannerMsg(SSHSessionState aSS, final ByteBuffer aBuffer) {
		super(aSS, aBuffer);
	}
	
	@Override
	public void process() {
		final USERAUTH_BANNER packet = new USERAUTH_BANNER(fBuffer);
		// An invalid banner is dropped and the session continues.
		if (!isValid(packet)) {
			return;
		}
		// Only the banner text is stored. The language tag is not used here.
		fSS.setAuthenticationBanner(packet.getBanner());
	}

}
