package com.draritra.ssh.keys;

import com.draritra.ssh.enums.ESignatureType;

import java.security.KeyPair;

/**
 * The keypair we get after a private key file has been parsed. This class hold
 * the KeyPair as created by the JVM, the type of KeyPair and the Producer that
 * created this keyPair
 * 
 *
 */
public class SSHKeyPair {
    private KeyPair fKeyPair;
    private ESignatureType fType;
    private AKeyProducer fProducer;
    
    /**
     * For pairs from getKeyPair, an RSA type comes with an ARSAKeyProducer and DSA with an
     * ADSAKeyProducer, holding the raw parameters.
     */
    public SSHKeyPair(KeyPair keyPair, ESignatureType type, AKeyProducer producer) {
        fKeyPair = keyPair;
        fType = type;
        fProducer = producer;
    }
    
    public AKeyProducer getProducer() {
        return fProducer;
    }
    
    public KeyPair getKeyPair() {
        return fKeyPair;
    }
    
    public ESignatureType getType() {
        return fType;
    }
}
