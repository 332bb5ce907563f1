/*
 * Base for key exchanges. Subclasses implement init, phase and complete, fill fSharedSecret and
 * fExchangeHash, and then call finish. finish derives key material from those values, sends
 * NEWKEYS, and switches the sending context to the pending cipher, MAC and, when allowed,
 * compression.
 */
package com.draritra.ssh.kex;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHPendingEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.APacket;
import com.draritra.ssh.packets.NEWKEYS;
import com.draritra.ssh.util.Hasher;
import com.draritra.ssh.util.KeyMaterial;

public abstract class AKEX {

    protected byte[] fSharedSecret;

    protected byte[] fExchangeHash;

    protected KeyExchangeAlgo fKeyExchangeAlgo;

    protected AKEX(KeyExchangeAlgo keyExchangeAlgo) {
        fKeyExchangeAlgo = keyExchangeAlgo;
    }

    public abstract void init(AMsg msg);

    public abstract void phase(AMsg msg, byte[] serverValue);

    public abstract void complete(AMsg msg);

    public byte[] getSharedSecret() {
        return fSharedSecret;
    }

    public byte[] getExchangeHash() {
        return fExchangeHash;
    }

    protected void finish(AMsg msg) {
        try {
            SSHSessionState state = msg.getState();
            byte[] sid = state.getSessionIdentifier();
            // Only the first exchange hash becomes the session identifier; later exchanges reuse
            // the stored one when building key material.
            if (sid == null) {
                sid = fExchangeHash;
                state.setSessionIdentifier(sid);
            }
            Hasher hasher = new Hasher(state.getKeyExchangeAlgorithm().getHash());
            KeyMaterial km = new KeyMaterial(fSharedSecret, fExchangeHash, sid,hasher);

            // Both directions get the same KeyMaterial, but only the sending side is switched over
            // below.
            state.getPendingSendingContext().setKeyMaterial(km);
            state.getPendingReceivingContext().setKeyMaterial(km);

            APacket nk = new NEWKEYS();
            // Sent before the swap below; moving it after would put NEWKEYS under the new cipher
            // and MAC.
            msg.sendPacket(nk); // send current packet with old keys

            SSHEncryptionContext sec = state.getSendingContext();
            SSHPendingEncryptionContext psec = state.getPendingSendingContext();
            km = psec.getKeyMaterial();
            sec.setCipher(psec.getCipher());
            sec.getCipher().initSending(km);

            sec.setMAC(psec.getMAC());
            sec.getMAC().initSending(km);

            // zlib@openssh.com is left aside until the user is authenticated (UserAuthSuccessMsg).
            if (state.isAuthenticated() || !psec.getCompression().isDelayed()) {
                // When skipped, the sending context keeps whatever compression it already had.
                sec.setCompression(psec.getCompression());
                sec.getCompression().initSending(msg);
            }

            // A MAC or cipher other than none counts as failed when it recorded an exception or
            // has no sending cipher, and the method returns before marking keys exchanged.
            if (!sec.getMAC().isNone() && sec.getMAC().getException() != null) {
                msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not initialize MAC: ", sec.getMAC().getException());
                return;
            }
            if (!sec.getCipher().isNone() && sec.getCipher().getSendingCipher() == null) {
                msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not initialize cipher: ", sec.getCipher().getException());
                return;
            }

            state.setKeysExchanged(true);
            msg.emptyQuarantined();
            state.onSentNEWKEYS();
        } catch (Exception e) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not finalize key exchange: ", e);
        }
    }
}
