package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.IDDeframer;

/**
 * The protocol version id message. Processes the incoming id message, which includes the SSH protocol version and
 * the server software version.
 * 
 */
public class ProtocolVersionIDMsg extends AMsg {
    /** the one time deframer provided */
    private IDDeframer fDeframer;

    /**
     * Always the first message received
     * 
     * @param ss
     *            the session
     * @param deframer
     *            incoming message
     */
    public ProtocolVersionIDMsg(SSHSessionState ss, IDDeframer deframer) {
        super(ss);
        fDeframer = deframer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        String minor;
        String major;

        // A stored protocol ID means the exchange already happened; a repeat cannot overwrite the
        // session versions.
        if (null != fSS.getReceivingContext().getProtocolID()) {
            warn("Ignoring unexpected ProtocolVersionIDMsg");
            return;
        }

        // Returning before the timeout is cancelled leaves the protocol ID timeout running, which
        // is how the injected timeout fires.
        if (isInjectedError(InjectedSSHError.PROTOCOL_TIMEOUT)) {
            debug("Ignoring protocol version message to inject timeout");
            return;
        }

        // The protocol ID arrived, so its timeout is no longer needed
        cancelTimeout(fSS.getProtocolIDTimeout());
        fSS.setProtocolIDTimeout(null);

        minor = fDeframer.getMinorVersion();
        major = fDeframer.getMajorVersion();

        fSS.setMajorVersion(major);
        fSS.setMinorVersion(minor);
        fSS.getReceivingContext().setProtocolID(fDeframer.getProtocolID());
        // if version 2 or 1.99
        fSS
                .setIsVersion2(("2".equals(major) && "0".equals(minor)) || ("1".equals(major) && "99".equals(minor)));
        fSS.setServerSoftware(fDeframer.getSoftwareVersion());

        // Version strings are compared exactly, so a major of "2" with a minor of "00" is rejected
        // here.
        if (!fSS.isVersion2()) {
            failure(SSHStatus.SSH_CONNECTION_FAILURE, "Unsupported SSH protocol version", major + "." + minor);
            return;
        }

        // Reasonable things you can expect...
        expect(ESSHPacketType.DEBUG, ESSHPacketType.DISCONNECT, ESSHPacketType.IGNORE, ESSHPacketType.UNIMPLEMENTED,
                ESSHPacketType.KEXINIT);
        // Expectations are set before clientInitiate() runs, so KEXINIT from the server is
        // accepted.
        fSS.clientInitiate(this);

        // Rekey counters start from the end of the version exchange.
        fSS.resetBytesTransferredSinceLastKeyNegotiation();
        fSS.resetTimeSinceLastKeyNegotiation();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#toString()
     */
    public String toString() {
        return super.toString() + " " + fDeframer.getProtocolID();
    }
}
