/*
 * Fails the session when the TCP connect takes too long, provided the session still holds a TCP
 * connection timeout; a null timeout makes processing do nothing.
 */
package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

import java.net.InetSocketAddress;

public class TimeoutTCPConnectionMsg extends AMsg {

	public TimeoutTCPConnectionMsg(SSHSessionState aSS) {
		super(aSS);
	}

	@Override
	public void process() {
		if (fSS.getTCPConnectionTimeout() != null) {
			failure(SSHStatus.TCP_CONNECTION_FAILURE, "Timed out while waiting for TCP to connect to " + getIPAddressAndPort(fSS.getSocketAddress()));
		}
	}

    private String getIPAddressAndPort(InetSocketAddress addr) {
        return addr.getAddress().getHostAddress() + ":" + addr.getPort();
    }
}
