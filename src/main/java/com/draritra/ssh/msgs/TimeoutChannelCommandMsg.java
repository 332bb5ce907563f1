/*
 * Delivers a command timeout to one channel: processing hands this message to that channel's
 * onCommandTimeout handler.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.channels.Channel;

public class TimeoutChannelCommandMsg extends AMsg {
	private Channel fChannel;

	public TimeoutChannelCommandMsg(SSHSessionState aSS, Channel aChannel) {
		super(aSS);
		fChannel = aChannel;
	}

	@Override
	public void process() {
		fChannel.onCommandTimeout(this);
	}

}
