package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;

import java.io.IOException;

/**
 * Indicates a read failed
 * 
 */
public class ReadFailureMsg extends AMsg {

    /** the exception */
    private IOException fException;

    /** Bytes read */
    private int fBytesRead;

    /**
     * Creates this message to indicate a read failure on this session
     * 
     * @param ss
     *            the session
     * @param exception
     *            the exception thrown
     * @param bytesRead
     *            the number of bytes read prior to exception in a non-blocking read
     */
    public ReadFailureMsg(SSHSessionState ss, IOException exception, int bytesRead) {
        super(ss);
        fException = exception;
        fBytesRead = bytesRead;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        // Connection has gone away
        if (fSS.isShutdown()) {
            // Once shut down, read failures are dropped without reporting a status.
            return;
        }

        // A negative read count means the server closed the connection
        if (fBytesRead < 0) {
            failure(SSHStatus.TCP_CONNECTION_DROPPED, "Connection unexpectedly closed by SSH server");
        } else if (fException != null) {
            // A closed connection wins over the exception. With bytesRead of 0 or more and no
            // exception, nothing is reported.
            failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Error when reading, connection closed: ", fException.getMessage());
        }
    }
}
