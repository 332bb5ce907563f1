package com.draritra.ssh.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {
    private MessageDigest fHash;

    public Hasher(String algo) throws NoSuchAlgorithmException {
        fHash = MessageDigest.getInstance(algo);
    }

    /**
     * MessageDigest.digest() also resets the digest, so the next put starts a new hash.
     */
    public byte [] getHash() {
        return fHash.digest();
    }

    public void reset() {
        fHash.reset();
    }

    /**
     * Adds the string bytes with no length prefix.
     */
    public void put(String value) {
        fHash.update(Bytes.getSSHASCIIBytes(value));
    }

    /**
     * Prefixes the count of remaining bytes and consumes them, leaving the buffer's position at
     * its limit.
     */
    public void put(ByteBuffer value) {
        put(value.remaining());
        byte [] bytes = new byte[value.remaining()];
        value.get(bytes);
        fHash.update(bytes);
    }

    /**
     * insert the bytes as raw bytes
     * @param value the bytes to hash
     */
    public void put(byte [] value) {
            fHash.update(value);
    }

    /**
     * insert the bytes with a leading 4 byte length
     * @param value the bytes to hash
     */
    public void putBinaryString(byte [] value) {
        put(value.length);
        fHash.update(value);
    }

    public void put(byte value) {
        fHash.update(value);
    }

    /**
     * Hashes the two's-complement bytes, including any leading sign byte, after their length.
     */
    public void put(BigInteger value) {
        byte [] bytes = value.toByteArray();
        put(bytes.length);
        put(bytes);
    }

    public void put(int value) {
        put(Bytes.getBytes(value));
    }
}
