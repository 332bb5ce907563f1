/*
 * Stores the eight integers of an RSA private key in protected fields that a parsing subclass
 * sets. Read-only getters expose them, and each returns null until the subclass has filled its
 * field.
 */
package com.draritra.ssh.keys;

import java.math.BigInteger;

/**
 * Holds the parameters of an RSA key.
 *
 */
public abstract class ARSAKeyProducer extends AKeyProducer {
    protected BigInteger fModulus;
    protected BigInteger fPublicExponent;
    protected BigInteger fPrivateExponent;
    protected BigInteger fPrime1;
    protected BigInteger fPrime2;
    protected BigInteger fExponent1;
    protected BigInteger fExponent2;
    protected BigInteger fCoefficient;

    public BigInteger getModulus() {
        return fModulus;
    }

    public BigInteger getPublicExponent() {
        return fPublicExponent;
    }

    public BigInteger getPrivateExponent() {
        return fPrivateExponent;
    }

    public BigInteger getPrime1() {
        return fPrime1;
    }

    public BigInteger getPrime2() {
        return fPrime2;
    }

    public BigInteger getExponent1() {
        return fExponent1;
    }

    public BigInteger getExponent2() {
        return fExponent2;
    }

    public BigInteger getCoefficient() {
        return fCoefficient;
    }
}
