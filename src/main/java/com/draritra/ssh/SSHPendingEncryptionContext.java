/*
 * Groups a cipher, a MAC, a compression algorithm and key material as a plain holder. Every field
 * starts null and is filled only by its setter. Unlike SSHEncryptionContext, this class has no
 * sequence counter and no "none" defaults, so each getter returns null until the matching setter
 * has run.
 */
package com.draritra.ssh;

import com.draritra.ssh.algos.CipherAlgo;
import com.draritra.ssh.algos.CompressionAlgo;
import com.draritra.ssh.algos.MACAlgo;
import com.draritra.ssh.util.KeyMaterial;

public class SSHPendingEncryptionContext {
    private CipherAlgo fCipher;
    private MACAlgo fMAC;
    private CompressionAlgo fCompression;
    
    /**
     * Null until setKeyMaterial is called; nothing here checks it against the algorithms above.
     */
    private KeyMaterial fKeyMaterial;

    @SuppressWarnings("javadoc")
    public CipherAlgo getCipher() {
        return fCipher;
    }
    
    @SuppressWarnings("javadoc")
    public void setCipher(CipherAlgo cipher) {
        fCipher = cipher;
    }
    
    @SuppressWarnings("javadoc")
    public MACAlgo getMAC() {
        return fMAC;
    }
    
    @SuppressWarnings("javadoc")
    public void setMAC(MACAlgo mac) {
        fMAC = mac;
    }
    
    @SuppressWarnings("javadoc")
    public CompressionAlgo getCompression() {
        return fCompression;
    }
    
    @SuppressWarnings("javadoc")
    public void setCompression(CompressionAlgo compression) {
        fCompression = compression;
    }

    @SuppressWarnings("javadoc")
    public KeyMaterial getKeyMaterial() {
        return fKeyMaterial;
    }

    @SuppressWarnings("javadoc")
    public void setKeyMaterial(KeyMaterial keyMaterial) {
        fKeyMaterial = keyMaterial;
    }
}
