/*
 * Decodes an exit-signal channel request and, if it is valid, forwards the channel number, error
 * message, signal name and core-dumped flag to the session's channels.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.CHANNEL_REQUEST_EXIT_SIGNAL;

import java.nio.ByteBuffer;

public class ChannelRequestExitSignalMsg extends AMsg{

    public ChannelRequestExitSignalMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        CHANNEL_REQUEST_EXIT_SIGNAL pkt = new CHANNEL_REQUEST_EXIT_SIGNAL(fBuffer);
        if(!isValid(pkt))return;
        long number = pkt.getChannelNumber();
        String signal = pkt.getSignal();
        boolean coreDumped = pkt.getCoreDumped();
        String errorMessage = pkt.getErrorMessage();

        // Mind the argument order: the error message is passed before the signal.
        fSS.getChannels().onExitSignal(this, number, errorMessage, signal, coreDumped);
    }

}
