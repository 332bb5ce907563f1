/*
 * Delivers a timeout to one channel, handing back the attachment object given at construction,
 * unchanged, to that channel's onTimeout handler.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.channels.Channel;

public class TimeoutChannelMsg extends AMsg {
	private Channel fChannel;
	private Object fAttachment;
	
	public TimeoutChannelMsg(SSHSessionState aSS, Channel aChannel, Object aAttachment) {
		super(aSS);
		fChannel = aChannel;
		fAttachment = aAttachment;
	}

	@Override
	public void process() {
		fChannel.onTimeout(this, fAttachment);
	}

}
