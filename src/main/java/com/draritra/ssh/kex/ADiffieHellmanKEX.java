/*
 * Runs the Diffie-Hellman arithmetic shared by the key exchanges. init obtains a KeyAgreement,
 * setGroup stores the prime and generator, phase1 makes the local key pair and public value E, and
 * phase takes the server's F and derives the shared secret K. Subclasses choose the group and call
 * these in that order, checking fKeyAgreement and fE for null to notice a failure. Failures are
 * reported to msg.failure rather than thrown, and the later fields are left unset.
 */
package com.draritra.ssh.kex;

import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.msgs.AMsg;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Class that implements a Diffie-Hellman key exchange. This is an abstract base
 * class that handles the mechanics of a DH key exchange, deriving sub-classes
 * handle discovering the parameters to the exchange.
 *
 *
 */
public abstract class ADiffieHellmanKEX extends AKEX {

    /**
     * Stays null when init fails, which is how subclasses detect that init reported a failure.
     */
    protected KeyAgreement fKeyAgreement;

    /**
     * Base of the key agreement algorithm, aka "G"
     */
    protected BigInteger fG;
    /**
     * offered value, aka "E"
     */
    protected BigInteger fE;
    /**
     * local secret, aka "X"
     */
    protected BigInteger fX;
    /**
     * prime, aka "P"
     */
    protected BigInteger fP;
    /**
     * remote offered value, aka "F"
     */
    protected BigInteger fF;
    /**
     * shared secret, aka "K"
     */
    protected BigInteger fK;
    /**
     * shared secret
     */
    protected BigInteger fSecret;

    protected ADiffieHellmanKEX(KeyExchangeAlgo keyExchangeAlgo) {
        super(keyExchangeAlgo);
    }

    @Override
    public void init(AMsg msg) {
        try {
            fKeyAgreement = KeyAgreement.getInstance("DiffieHellman");
        } catch (NoSuchAlgorithmException e) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Failed to instantiate key agreement", e);
        }
    }

    protected void phase1(AMsg msg) {
        try {
            DHParameterSpec dhps = new DHParameterSpec(fP, fG);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman",
                    fKeyExchangeAlgo.getProvider());

            kpg.initialize(dhps);
            KeyPair kp = kpg.generateKeyPair();

            fKeyAgreement.init(kp.getPrivate());
            // X is kept alongside the key agreement so that phase can recompute F^X mod P as a
            // cross-check.
            fX = ((DHPrivateKey) kp.getPrivate()).getX();
            fE = ((DHPublicKey) kp.getPublic()).getY();
        } catch (Exception e) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Problem generating Diffie-Hellman initializaton values", e);
        }
    }

    @Override
    public void phase(AMsg msg, byte[] serverValue) {
        try {
            // Sign argument 1 reads the server bytes as a non-negative integer even when the top
            // bit is set.
            fF = new BigInteger(1, serverValue);
            // Rejects F <= 1 or F >= P-1; for example, with P = 23 only 2 through 21 pass.
            if (fF.compareTo(BigInteger.ONE) <= 0
                    || fF.compareTo(fP.subtract(BigInteger.ONE)) >= 0) {
                    msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Value F from SSH server is out of allowable range (1 < F < P -1).\n  F: ", fF, "\n  P: ", fP);
                return;
            }

            KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman",
                    fKeyExchangeAlgo.getProvider());

            DHPublicKeySpec skey = new DHPublicKeySpec(fF, fP, fG);
            PublicKey sPubKey = keyFactory.generatePublic(skey);

            fKeyAgreement.doPhase(sPubKey, true);
            byte[] secretBytes = fKeyAgreement.generateSecret();

            fK = new BigInteger(1, secretBytes);
            // toByteArray gives the signed two's-complement form, so a K whose top bit is set gets
            // a leading zero byte.
            fSharedSecret = fK.toByteArray();

            // Independent recomputation of K = F^X mod P; a mismatch with the provider's secret is
            // reported as a failure.
            BigInteger t = fF.modPow(fX, fP);
            if (!t.equals(fK)) {
                msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Bad shared secret calculation");
            }
        } catch (Exception e) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Problem in second phase of Diffie-Hellman key exchange", e);
        }
    }

    public void setGroup(AMsg msg, BigInteger p, BigInteger g) {
        fG = g;
        fP = p;
    }


}
