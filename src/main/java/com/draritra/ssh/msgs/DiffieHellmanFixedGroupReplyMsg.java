/*
 * Completes a fixed-group Diffie-Hellman exchange from the server's reply by storing the host key,
 * feeding f to the key exchange and then completing it.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.KEXDH_REPLY;

import java.nio.ByteBuffer;

public class DiffieHellmanFixedGroupReplyMsg extends AMsg{

    public DiffieHellmanFixedGroupReplyMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        KEXDH_REPLY pkt = new KEXDH_REPLY(fBuffer);
        if(!isValid(pkt))return;


        // toByteArray gives f's big-endian two's-complement bytes, which may begin with a zero
        // sign byte.
        byte[] serverPart = pkt.getF().toByteArray();
        fSS.setHostKey(pkt.getHostKey());

        fSS.getKeyExchangeAlgorithm().phase(this, serverPart);
        fSS.getKeyExchangeAlgorithm().complete(this);
    }

}
