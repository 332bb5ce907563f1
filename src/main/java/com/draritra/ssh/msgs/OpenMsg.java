package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.StatusMsg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * An opening request message that opens a connection to the target SSH server and sets a few internal state variables
 */
public class OpenMsg extends AMsg {
    /** The creds to use */
    protected SSHCredential fCredential;

    /** The server socket. */
    protected InetSocketAddress fSocket;

    /** DNS cannot resolve host to an IP address */
    public static final String DNS_CANNOT_RESOLVE_HOST_MSG = "DNS cannot resolve host ";

    /**
     * Enqueue this msg to open a new tcp connection to the SSH server.
     * 
     * @param ss
     *            the session
     * @param socket
     *            the socket to connect to
     * @param credential
     *            the credentials associated with this connection
     */
    public OpenMsg(SSHSessionState ss, InetSocketAddress socket, SSHCredential credential) {
        super(ss);
        this.fCredential = credential;
        fSocket = socket;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // Address and credential are stored even when the open is then ignored below.
        fSS.setSocketAddress(fSocket);
        fSS.setCredential(fCredential);

        // A second open on a connected or failed session is refused with a warning; the existing
        // connection is kept.
        if (fSS.isConnectedTCP() || fSS.isError()) {
            String refusal = "Ignoring attempt to open an SSH session that is currently connected or in error state";
            warn(refusal);
            postSSHClient(new StatusMsg(fSS, SSHStatus.INVALID_OPERATION, refusal));
            return;
        }

        try {
            final TimeoutTCPConnectionMsg msg = new TimeoutTCPConnectionMsg(fSS);
            // The timeout is armed before the socket exists, so a connect that never completes
            // still gets a timeout message.
            fSS.setTCPConnectionTimeout(setTimeout(getTimeoutMS("timeout.tcp_connection"), msg));

            final SocketChannel sc = SocketChannel.open();
            fSS.setChannel(sc);
            // Non-blocking mode makes connect() return at once; completion is reported through the
            // selector.
            sc.configureBlocking(false);

            // In non-blocking mode connect() normally returns false; an immediate true is treated
            // as an error.
            if (!sc.connect(fSS.getSocketAddress())) {
                debug("About to register with selector");
                fSS.getEngine().registerSocketChannelWithSelector(sc, fSS);
                debug("Created channel and registered key");
            } else {
                throw new IOException("TCP connection logic error");
            }
        }
        catch (IOException e) {
            // The session's timeout reference is cleared before the failure is reported.
            fSS.setTCPConnectionTimeout(null);
            failure(SSHStatus.TCP_CONNECTION_FAILURE,
                    "Catastrophic failure while trying to open a TCP connection: ", e);
        }
        catch (UnresolvedAddressException uae) {
            // connect() throws this unchecked exception for an unresolved address, so it needs its
            // own catch.
            fSS.setTCPConnectionTimeout(null);
            failure(SSHStatus.TCP_CONNECTION_FAILURE,
                    DNS_CANNOT_RESOLVE_HOST_MSG + fSS.getSocketAddress() + " to an IP address"
                            + " while opening an SSH TCP connection");
        }
    }
}
