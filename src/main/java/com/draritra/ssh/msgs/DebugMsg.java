/*
 * Logs a valid server DEBUG packet at info level when its always-display flag is set, and at debug
 * level otherwise.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.packets.DEBUG;

import java.nio.ByteBuffer;

public class DebugMsg extends AMsg{

    public DebugMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    @Override
    public void process() {
        DEBUG pkt = new DEBUG(fBuffer);
        if(!isValid(pkt))return;

        if(pkt.isAlwaysDisplay()){
            info("Received server DEBUG message", pkt);
        }else{
            debug("Received server DEBUG message", pkt);
        }
    }

}
