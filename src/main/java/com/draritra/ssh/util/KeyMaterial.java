package com.draritra.ssh.util;

public class KeyMaterial {
    private Hasher fHasher;
    private byte[] fSharedSecret;
    private byte[] fExchangeHash;
    private byte[] fSessionID;

    public KeyMaterial() {
    }

    public KeyMaterial(byte [] secret, byte[] exchangeHash, byte [] sessionID, Hasher hasher) {
        fSharedSecret = secret;
        fExchangeHash = exchangeHash;
        fHasher = hasher;
        fSessionID = sessionID;
    }

    /*
     * Generate the specified flavor of derived key material
     * @param type Key material type
     * @param bits Number of bits needed
     * @return key material bits
     */
    public byte [] get(char type, int bits) {
        // Example: 256 bits with a 20-byte digest needs 32 bytes, which takes two passes, 20 + 12.
        // bits / 8 truncates, so 100 bits gives 12 bytes and fewer than 8 bits gives an empty
        // array.
        int bytesNeeded = bits / 8;
        byte [] result = new byte[0];
        while (result.length < bytesNeeded) {
            // include the params in the hash
            fHasher.put(fSharedSecret.length);
            fHasher.put(fSharedSecret);
            fHasher.put(fExchangeHash);
            if (result.length == 0) {
                // first pass, use the single char
                fHasher.put((byte) type);
                fHasher.put(fSessionID);
            } else {
                // later passes get all the existing bytes passed in
                fHasher.put(result);
            }
            byte[] hash = fHasher.getHash();
            // The last pass keeps only enough digest bytes to reach bytesNeeded.
            byte [] newResult = new byte[Math.min(bytesNeeded, result.length + hash.length)];
            System.arraycopy(result, 0, newResult, 0, result.length);
            System.arraycopy(hash, 0, newResult, result.length, newResult.length - result.length);
            result = newResult;
        }
        return result;
    }
}
