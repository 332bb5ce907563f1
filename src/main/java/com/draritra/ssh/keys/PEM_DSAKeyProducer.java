/*
 * Builds a Java DSA key pair from PEM text. PEM_Parser unwraps and, if needed, decrypts the body,
 * and the DER sequence inside is then read as version, p, q, g, y, x in that order. The numbers
 * are kept in the inherited fields and passed to a DSA KeyFactory, and any exception along the way
 * yields null.
 */
package com.draritra.ssh.keys;

import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.util.ASN_Parser;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;

/**
 * This class produce SSHKeyPair from a DSA PEM key file
 *
 */
public class PEM_DSAKeyProducer extends ADSAKeyProducer {
    private BigInteger fVersion;

    @Override
    public SSHKeyPair produce(String key, String passPhrase) {
        PEM_Parser pp = new PEM_Parser();
        if (!pp.parse(key, passPhrase)) return null;
        // RSA PEM text parses successfully too, so this check is what rejects it and lets the loop
        // in AKeyProducer.getKeyPair try the next producer.
        if (pp.getKeyType() != ESignatureType.DSA) return null;
        try {
            ASN_Parser ap = new ASN_Parser(pp.getBlob());
            // The sequence header is consumed and discarded; the reads below must follow the field
            // order inside it.
            ap.getSequence();
            fVersion = ap.getBigInteger();
            fP = ap.getBigInteger();
            fQ = ap.getBigInteger();
            fG = ap.getBigInteger();
            fY = ap.getBigInteger();
            fX = ap.getBigInteger();
            KeyFactory kf = KeyFactory.getInstance("DSA");
            KeySpec pubKS = new DSAPublicKeySpec(fY, fP, fQ, fG);
            KeySpec prvKS = new DSAPrivateKeySpec(fX, fP, fQ, fG);
            PublicKey pubKey = kf.generatePublic(pubKS);
            PrivateKey prvKey = kf.generatePrivate(prvKS);
            KeyPair kp = new KeyPair(pubKey, prvKey);
            return new SSHKeyPair(kp, ESignatureType.DSA, this);
        } catch (Exception e) {
            // Not a valid DSA key
            return null;
        }
    }

    public BigInteger getVersion() {
        return fVersion;
    }
}
