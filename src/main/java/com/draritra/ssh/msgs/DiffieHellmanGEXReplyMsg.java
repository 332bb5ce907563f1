package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.KEX_DH_GEX_REPLY;

import java.nio.ByteBuffer;

/**
 * Used to process the key exchange reply message from the server and complete the rest of the key negotiation
 * process
 *
 */
public class DiffieHellmanGEXReplyMsg extends AMsg {

    /**
     * Establish the message in place allowing it to be processed sometime in the future.
     */
    public DiffieHellmanGEXReplyMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // An invalid reply stops here, before the host key is stored or the key exchange algorithm
        // sees the server value.
        final KEX_DH_GEX_REPLY r = new KEX_DH_GEX_REPLY(fBuffer);
        if (!isValid(r)) {
            return;
        }

        byte serverValue[] = r.getF().toByteArray();

        fSS.setHostKey(r.getHostKey());

        // Order matters: phase() receives the server value before complete() is called for this
        // message.
        fSS.getKeyExchangeAlgorithm().phase(this, serverValue);

        fSS.getKeyExchangeAlgorithm().complete(this);
    }
}
