/*
 * Decodes the server's KEXINIT against the session's algorithms and stores it in the receiving
 * context before handing control to the session's KEXINIT handler.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.KEXINIT;

import java.nio.ByteBuffer;

/** Processes the server's {@link KEXINIT} algorithm proposal */
public class AlgorithmsMsg extends AMsg{

    public AlgorithmsMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        KEXINIT pkt = new KEXINIT(fBuffer, fSS.getAlgorithms());
        if(!isValid(pkt)) return;
        fSS.getReceivingContext().setKeyExchangeInitializationPacket(pkt);
        fSS.onServerKEXINIT(this);
    }

}
