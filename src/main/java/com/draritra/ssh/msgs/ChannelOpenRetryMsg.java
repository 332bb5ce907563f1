/*
 * Holds a channel instead of a buffer and calls that channel's onOpen with itself; its size
 * estimate is just the 32-byte overhead.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.channels.Channel;

/** Retries opening the given channel */
public class ChannelOpenRetryMsg extends AMsg{

    private Channel fChannel;

    public ChannelOpenRetryMsg(SSHSessionState ss, Channel channel) {
        super(ss);
        fChannel = channel;
    }

    @Override
    public void process() {
        fChannel.onOpen(this);
    }

}
