/*
 * Asks the session's channel registry to send a shell channel request on behalf of the job this
 * message carries, when processed.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;
import com.draritra.ssh.channels.requests.ShellChannelRequest;

public class ShellInitiateMsg extends AJobMsg {

	public ShellInitiateMsg(SSHSessionState aSS, AJob aJob) {
		super(aSS, aJob);
	}

	@Override
	public void process() {
		fSS.getChannels().onSendChannelRequest(this, new ShellChannelRequest(), fJob); 
	}

}
