package com.draritra.ssh.keys;

import java.lang.reflect.Constructor;

/**
 * Create a SSHKeyPair from a PEM encoded key file
 * 
 *
 */
public abstract class AKeyProducer {

    /**
     * Tried in this order. Each needs a public no-argument constructor, because getKeyPair builds
     * a fresh instance reflectively.
     */
    private static Class<?>[] KEY_PRODUCERS = {
        PEM_RSAKeyProducer.class,
        PEM_DSAKeyProducer.class
    };
    
    /**
     * Parse the key and produce a SSHKeyPair object
     * 
     * @param key the entire key (PEM parse)
     * @param passPhrase the pass phrase used to encrypt the key contained if
     *                   applicable
     * @return an SSHKeyPair, or null if the key specified was invalid for any
     *         reason
     */
    public abstract SSHKeyPair produce(String key, String passPhrase);
    
    /**
     * Returns the first non-null result and skips any producer that throws or returns null.
     * Returns null if none succeeds. Each try gets a new producer, so fields never carry over.
     */
    public static SSHKeyPair getKeyPair(String key, String passPhrase) {
        // Loop through all our AKeyProducer classes until
        // one return successfully
        for (Class<?> klass : KEY_PRODUCERS) {
            try {
                Constructor<?> cstor = klass.getConstructor();
                AKeyProducer producer = (AKeyProducer) cstor.newInstance();
                SSHKeyPair result = producer.produce(key, passPhrase);
                if (result == null) continue;
                return result;
            } catch (Exception ignore) {
            }
        }
        return null;
    }
    
}
