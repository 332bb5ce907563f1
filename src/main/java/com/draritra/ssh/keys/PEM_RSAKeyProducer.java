/*
 * Builds a Java RSA key pair from PEM text. PEM_Parser unwraps and, if needed, decrypts the body.
 * The DER sequence is then read as version, modulus, public and private exponents, both primes,
 * both prime exponents and the coefficient, in that order. Every value is kept in the inherited
 * fields for the getters, and any exception yields null.
 */
package com.draritra.ssh.keys;

import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.util.ASN_Parser;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * This class produce SSHKeyPair from a RSA PEM key file
 *
 */
public class PEM_RSAKeyProducer extends ARSAKeyProducer {
    private BigInteger fVersion;

    @Override
    public SSHKeyPair produce(String key, String passPhrase) {
        PEM_Parser pp = new PEM_Parser();
        if (!pp.parse(key, passPhrase)) return null;
        // A DSA key passes the parser, so this check returns null and AKeyProducer.getKeyPair
        // moves on to the next producer.
        if (pp.getKeyType() != ESignatureType.RSA) return null;
        try {
            ASN_Parser ap = new ASN_Parser(pp.getBlob());
            ap.getSequence();
            fVersion = ap.getBigInteger();
            fModulus = ap.getBigInteger();
            fPublicExponent = ap.getBigInteger();
            fPrivateExponent = ap.getBigInteger();
            fPrime1 = ap.getBigInteger();
            fPrime2 = ap.getBigInteger();
            fExponent1 = ap.getBigInteger();
            fExponent2 = ap.getBigInteger();
            fCoefficient = ap.getBigInteger();
            KeyFactory kf = KeyFactory.getInstance("RSA");
            KeySpec pubKS = new RSAPublicKeySpec(fModulus, fPublicExponent);
            // The private key is built from modulus and private exponent alone, so the primes and
            // the prime exponents and coefficient never reach the KeyFactory.
            KeySpec prvKS = new RSAPrivateKeySpec(fModulus, fPrivateExponent);
            PublicKey pubKey = kf.generatePublic(pubKS);
            PrivateKey prvKey = kf.generatePrivate(prvKS);
            KeyPair kp = new KeyPair(pubKey, prvKey);
            return new SSHKeyPair(kp, ESignatureType.RSA, this);
        } catch (Exception e) {
            // Not a RSA key
            return null;
        }
    }

    public BigInteger getVersion() {
        return fVersion;
    }
}
