package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHPendingEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.packets.NEWKEYS;
import com.draritra.ssh.packets.SERVICE_REQUEST;
import com.draritra.ssh.util.KeyMaterial;

import java.nio.ByteBuffer;

/**
 * Used to process the response message from the server to verify that we can use the new keys we generated from our
 * handshake.
 */
public class NewKeysMsg extends AMsg {

    /**
     * Called to move the state machine along when we get a new keys response from the server.
     * 
     * @param ss
     *            the associated session state
     * @param bb
     *            incoming byte stream
     */
    public NewKeysMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        NEWKEYS pckt;

        // Validate we can actually do this.
        if (!fSS.isKeysExchanged()) {
            // NEWKEYS arrived before key exchange finished, so the packet is never parsed.
            failure(SSHStatus.SSH_CONNECTION_FAILURE, "NEWKEYS message received before key exchange was completed!");
            return;
        }

        pckt = new NEWKEYS(fBuffer);
        if (!isValid(pckt)) {
            return;
        }

        // Setup to receive for this direction
        final SSHEncryptionContext rec = fSS.getReceivingContext();
        // Only the receiving direction switches to the pending cipher, MAC and compression here.
        final SSHPendingEncryptionContext prec = fSS.getPendingReceivingContext();
        final KeyMaterial km = prec.getKeyMaterial();

        // Each algorithm is installed, then initialized for receiving from the same key material.
        // Compression is initialized with this message instead.
        rec.setCipher(prec.getCipher());
        rec.getCipher().initReceiving(km);

        rec.setMAC(prec.getMAC());
        rec.getMAC().initReceiving(km);

        // zlib@openssh.com is left aside until the user is authenticated (UserAuthSuccessMsg).
        if (fSS.isAuthenticated() || !prec.getCompression().isDelayed()) {
            rec.setCompression(prec.getCompression());
            rec.getCompression().initReceiving(this);
        }

        // check if the MAC and encryption failed
        if (!rec.getMAC().isNone() && rec.getMAC().getException() != null) {
            failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not initialize MAC: ", rec.getMAC().getException());
            return;
        }
        if (!rec.getCipher().isNone() && rec.getCipher().getReceivingCipher() == null) {
            failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not initialize cipher: ", rec.getCipher().getException());
            return;
        }

        // Request the user authentication service if not yet authenticated
        if (!fSS.isAuthenticated()) {
            // The expectation is registered before SERVICE_REQUEST is sent, so the SERVICE_ACCEPT
            // reply is not thrown away as unexpected.
            expectOneOf(getTimeoutMS("timeout.connection_step"), "response to service request",
                    ESSHPacketType.SERVICE_ACCEPT);
            fSS.setRequestedService("ssh-userauth");

            final SERVICE_REQUEST sr = new SERVICE_REQUEST("ssh-userauth");
            sendPacket(sr);
        }
    }
}
