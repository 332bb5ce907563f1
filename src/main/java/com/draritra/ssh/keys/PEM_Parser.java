/*
 * Extracts the binary body of an RSA or DSA private key from PEM text. When a Proc-Type header
 * marks the key as encrypted, the body is decrypted in place with a key derived from the pass
 * phrase. parse must run first: it sets the key type, encryption flag and blob that the getters
 * return. setCryptoInfo fills the cipher, IV and key length that getKey later reads. Failures are
 * logged and reported as false.
 */
package com.draritra.ssh.keys;

import com.glide.util.Base64;
import com.glide.util.Log;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.util.Bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Private SSH Key PEM file parser
 * 
 *
 */
public class PEM_Parser {
    /**
     * Group 1 captures the algorithm, and the backreference forces the END line to name the same
     * one; DOTALL lets group 2 span every body line.
     */
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN (RSA|DSA) PRIVATE KEY-----\\r?\\n(.*)\\r?\\n-----END \\1 PRIVATE KEY-----",
            Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Group 1 takes any leading Name: value header lines and group 2 the Base64 body beginning at
     * a line start; matches() requires the whole body to fit this shape.
     */
    private static final Pattern HEADER_BLOB = Pattern.compile(
            "((?:[^:]+:.*)*)[\\r\\n]*^([a-zA-Z0-9\\+\\/=\\r\\n]+)",
            Pattern.MULTILINE);
    private static final Pattern HEADERS = Pattern.compile("([^:\\s]+): ?(.*)");
    
    /**
     * Only the first eight IV bytes serve as salt during key derivation.
     */
    private static final int PKCS5_SALT_LEN = 8;
    
    private ESignatureType fKeyType;
    private boolean fEncrypted;
    private byte[] fBlob;
    private Cipher fCipher;
    private byte[] fIV;
    private int fSecretKeyLength;
    
    public boolean parse(String key, String passPhrase) {
        // Joins header lines that are continued with a trailing backslash before matching.
        String unfoldedKey = key.replaceAll("\\\\\\r?\\n", "\n");
        Matcher mat = PEM.matcher(unfoldedKey);
        if (!mat.find()) {
            Log.error("Private key decode failure: Did not recognize PEM Header "
                    + "/ Footer or unsupported algorithm");
            return false;
        }
        if ("RSA".equals(mat.group(1))) {
            fKeyType = ESignatureType.RSA;
        } else if ("DSA".equals(mat.group(1))) {
            fKeyType = ESignatureType.DSA;
        }
        String guts = mat.group(2);
        mat = HEADER_BLOB.matcher(guts);
        if (!mat.matches()) {
            Log.error("Private key decode failure: Failed to parse inner header or body");
            return false;
        }
        String headers = mat.group(1);
        String blob = mat.group(2);
        mat = HEADERS.matcher(headers);
        while (mat.find()) {
            String name = mat.group(1);
            String value = mat.group(2);
            if ("Proc-Type".equals(name)) {
                if (value.contains("ENCRYPTED")) {
                    fEncrypted = true;
                }
            } else if ("DEK-Info".equals(name)) {
                setCryptoInfo(value);
            }
        }
        // Decoding the blob
        fBlob = Base64.decode(blob);
        // An unsupported cipher name leaves fIV null, and a bad hex IV leaves fCipher unset, so an
        // encrypted key with either problem fails here.
        if (fEncrypted && (fIV == null || fCipher == null))
            return false;
        if (fEncrypted) {
            // We need the passphrase to proceed
            SecretKey secKey = getKey(passPhrase, fIV);
            if (secKey == null) {
                Log.error("Private key decode failure: Unexpected error creating secret key from passphrase");
                return false;
            }
            try {
                fCipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(
                        fIV));
                // The cipher has no padding, so the output is sized to the input and then copied
                // back over fBlob.
                byte[] decryptedBlob = new byte[fBlob.length];
                // Padding is not stripped from the decrypted blob
                fCipher.update(fBlob, 0, fBlob.length, decryptedBlob, 0);
                System.arraycopy(decryptedBlob, 0, fBlob, 0, fBlob.length);
            } catch (Exception e) {
                Log.error("Private key decode failure: Error decrypting private key");
                return false;
            }
        }
        return true;
    }
    
    private void setCryptoInfo(String headerValue) {
        String cipher;
        // The value must split into exactly two comma-separated parts, the cipher name and then
        // the hex IV; otherwise nothing is set.
        String[] parts = headerValue.split(",");
        if (parts.length != 2)
            return;
        if ("DES-EDE3-CBC".equals(parts[0])) {
            cipher = "DESede/CBC/NoPadding";
            fSecretKeyLength = 24;
        } else if ("AES-128-CBC".equals(parts[0])) {
            cipher = "AES/CBC/NoPadding";
            fSecretKeyLength = 16;
        } else {
            Log.error("Private key decode failure: Unsupported Passphrase encryption algorithm: " + parts[0]);
            return;
        }
        try {
            fIV = Hex.decodeHex(parts[1].toCharArray());
            fCipher = Cipher.getInstance(cipher);
        } catch (Exception e) {
            Log.error("Private key decode failure: exception while decoding IV or Cipher: " + e.getMessage());
        }
    }

    private SecretKey getKey(String passPhrase, byte[] iv) {
        // Derives the key from the passphrase with chained MD5 digests,
        // salted with the first bytes of the IV
        byte[] pbs = Bytes.getASCIIBytes(passPhrase);
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
        byte[] key = new byte[fSecretKeyLength];
        byte[] digest = new byte[0];
        // Each round hashes the previous digest (empty at first), the pass phrase and the salt.
        // MD5 digests are 16 bytes, so a 24-byte DES key takes two rounds copying 16 then 8 bytes,
        // and a 16-byte AES key takes one round.
        for (int i = 0; i < key.length; i += hash.getDigestLength()) {
            hash.update(digest, 0, digest.length);
            hash.update(pbs, 0, pbs.length);
            hash.update(iv, 0, PKCS5_SALT_LEN);
            digest = hash.digest();
            System.arraycopy(digest, 0, key, i,
                    Math.min(digest.length, key.length - i));
        }
        // The key spec takes the algorithm name before the first slash, e.g. DESede or AES.
        String[] algorithmPieces = fCipher.getAlgorithm().split("/");
        return algorithmPieces == null ? null : new SecretKeySpec(key,
                algorithmPieces[0]);
    }

    public boolean isEncrypted() {
        return fEncrypted;
    }

    public byte[] getBlob() {
        return fBlob;
    }

    public ESignatureType getKeyType() {
        return fKeyType;
    }
}
