/*
 * Decodes the server's group-exchange packet and sets its p and g on the session's key exchange.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.kex.ADiffieHellmanKEX;
import com.draritra.ssh.packets.KEX_DH_GEX_GROUP;

import java.nio.ByteBuffer;

public class DiffieHellmanGEXGroupMsg extends AMsg{

    public DiffieHellmanGEXGroupMsg(SSHSessionState ss, ByteBuffer buffer) {
        super(ss, buffer);
    }

    @Override
    public void process() {
        KEX_DH_GEX_GROUP pkt = new KEX_DH_GEX_GROUP(fBuffer);
        if(!isValid(pkt))return;


        // This cast requires the active key exchange to be a Diffie-Hellman one.
        ADiffieHellmanKEX kex = (ADiffieHellmanKEX) fSS.getKeyExchangeAlgorithm().getKEX();
        kex.setGroup(this, pkt.getP(), pkt.getG());



    }

}
