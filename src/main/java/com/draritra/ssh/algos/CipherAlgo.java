package com.draritra.ssh.algos;

import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.util.KeyMaterial;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is an SSH symmetric cipher algorithm which uses a Cipher from a JCE provider.
 */
public class CipherAlgo extends Algo
{


    private int fKeyBits;
    private int fBlockBits;
    private String fTransformation;
    /**
     * The copy constructor does not copy these ciphers or fException, so a copy starts with both
     * ciphers null.
     */
    private Cipher fSendingCipher;
    private Cipher fReceivingCipher;
    private Exception fException;

    /**
     * Cipher algorithms are constructed using a provider (Cipher), block/key bit lengths, and a
     * Transformation (recognized by the Cipher as a name).
     *
     * @param sshTag identifier
     * @param order for preference ordering
     * @param status status in the specification
     * @param provider the provider which determines whether this algorithm is supported
     * @param keyBits the length of the key in bits
     * @param blockBits the length of the block in bits
     * @param transformation used to retrieve cipher from provider by name
     */
    public CipherAlgo(String sshTag, int order, boolean supported, EAlgorithmStatus status,
            Provider provider, int keyBits, int blockBits, String transformation)
    {
        super(sshTag, order, supported, status, provider);
        fKeyBits = keyBits;
        fBlockBits = blockBits;
        fTransformation = transformation;
    }

    /**
     * Copy the other cipher algo object
     */
    public CipherAlgo(CipherAlgo src)
    {
        super(src);
        fKeyBits = src.fKeyBits;
        fBlockBits = src.fBlockBits;
        fTransformation = src.fTransformation;
    }

    /**
     * Initialize a sending cipher for this cipher algorithm.
     */
    public void initSending(KeyMaterial km)
    {
        // 'A' and 'C' are the RFC 4253 key derivation letters for the client-to-server IV and
        // encryption key. initReceiving uses 'B' and 'D', the server-to-client letters.
        fSendingCipher = init(km, Cipher.ENCRYPT_MODE, 'A', 'C');
    }

    /**
     * Initialize a receiving cipher for this cipher algorithm.
     */
    public void initReceiving(KeyMaterial km)
    {
        fReceivingCipher = init(km, Cipher.DECRYPT_MODE, 'B', 'D');
    }


    /**
     * Initialize the actual cipher using the specified mode and character keys. On failure the
     * exception is kept and null is returned.
     */
    private Cipher init(KeyMaterial km, int mode, char ivChar, char keyChar)
    {
        try
        {
            // The text before the first slash names the key algorithm, e.g. "AES/CTR/NoPadding"
            // gives "AES" for the SecretKeySpec.
            String[] algoParts = fTransformation.split("/");
            String cipherAlgo = algoParts[0];
            Cipher cipher = Cipher.getInstance(fTransformation, fProvider);
            // The IV is requested with the block size and the key with the key size, both in bits.
            // For example, aes256-ctr asks for 128 and 256.
            byte[] ivb = km.get(ivChar, fBlockBits);
            IvParameterSpec ivSpec = new IvParameterSpec(ivb);
            byte[] keyb = km.get(keyChar, fKeyBits);
            SecretKeySpec keySpec = new SecretKeySpec(keyb, cipherAlgo);
            cipher.init(mode, keySpec, ivSpec);
            return cipher;
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown transformation or a rejected key, is kept here and
            // the caller gets null. A later success does not clear an earlier exception.
            fException = e;
        }
        return null;
    }

    /**
     * Get the sending context. This the sending cipher once encryption has been activated.
     * 
     * @return the sending context. Null if initSending() has not been called.
     */
    public Cipher getSendingCipher()
    {
        return fSendingCipher;
    }

    /**
     * Get the receiving context. This the receiving cipher once encryption has been activated.
     * 
     * @return the receiving context. Null if initReceiving() has not been called.
     */
    public Cipher getReceivingCipher()
    {
        return fReceivingCipher;
    }


    /**
     * The length of the keys in bits.
     * 
     * @return key bits
     */
    public int getKeyBits()
    {
        return fKeyBits;
    }

    /**
     * Length of keys in bytes
     * 
     * @return key bytes
     */
    public int getKeyBytes()
    {
        // Integer division. For example, 192 bits gives 24 bytes. The none entry has 0 key bits
        // and 8 block bits, so it gives 0 key bytes and 1 block byte.
        return fKeyBits / 8;
    }

    /**
     * The block length for this algorithm in bits.
     * 
     * @return block bits
     */
    public int getBlockBits()
    {
        return fBlockBits;
    }

    /**
     * The block length for this algorithm
     * 
     * @return block bytes
     */
    public int getBlockBytes()
    {
        return fBlockBits / 8;
    }

    /**
     * The JCE Cipher transformation.
     * 
     * @return transformation name
     */
    public String getTransformation()
    {
        return fTransformation;
    }

    /**
     * If cipher initialization failed, the exception is caught and provided via this method.
     * 
     * @return exception if any
     */
    public Exception getException()
    {
        return fException;
    }
}
