/*
 * Stores the five DSA numbers p, q, g, y and x in protected fields that a parsing subclass sets.
 * Read-only getters expose them, and each returns null until that field is set.
 */
package com.draritra.ssh.keys;

import java.math.BigInteger;

/**
 * Holds the parameters of a DSA key.
 *
 */
public abstract class ADSAKeyProducer extends AKeyProducer {
    protected BigInteger fP;
    protected BigInteger fQ;
    protected BigInteger fG;
    protected BigInteger fY;
    protected BigInteger fX;

    public BigInteger getP() {
        return fP;
    }

    public BigInteger getQ() {
        return fQ;
    }

    public BigInteger getG() {
        return fG;
    }

    public BigInteger getY() {
        return fY;
    }

    public BigInteger getX() {
        return fX;
    }
}
