/*
 * Registers each SSH symmetric cipher tag with its preference order, status, key and block sizes
 * and JCE transformation, and probes the installed security providers for every entry flagged as
 * supported. Each entry becomes a CipherAlgo stored in the tag map inherited from Algos. The copy
 * constructor builds a fresh CipherAlgo per tag, so a session can change order or support flags
 * without touching the source set. getSupported filters that map and sorts the result by order,
 * then by tag; getNamed and getCipherAlgo look entries up by tag.
 */
package com.draritra.ssh.algos;

import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.enums.EAlgorithmStatus;

import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * These algorithms are used to encrypt/decrypt packets.
 */
public class CipherAlgos extends Algos
{


    /**
     * Read only inside add, which runs only from the first constructor, so a copied set never
     * logs.
     */
    private boolean fShouldLog;

    /**
     * Construct the list of the SSH supported algorithms.
     */
    public CipherAlgos(boolean shouldLog)
    {
        // Must be assigned before the add calls below, because add reads it.
        fShouldLog = shouldLog;
        // Arguments are tag, order, supported flag, status, key bits, block bits and
        // transformation; a lower order sorts first, so aes128-ctr (1) comes ahead of 3des-cbc
        // (8).
        add("aes128-ctr", 1, true, EAlgorithmStatus.RECOMMENDED, 128, 128,
                "AES/CTR/NoPadding");
        add("aes192-ctr", 2, true, EAlgorithmStatus.RECOMMENDED, 192, 128,
                "AES/CTR/NoPadding");
        add("aes256-ctr", 3, true, EAlgorithmStatus.RECOMMENDED, 256, 128,
                "AES/CTR/NoPadding");
        add("3des-ctr", 4, true, EAlgorithmStatus.RECOMMENDED, 192, 64, "DESede/CTR/NoPadding");
        add("aes128-cbc", 5, true, EAlgorithmStatus.RECOMMENDED, 128, 128,
                "AES/CBC/NoPadding");
        add("aes192-cbc", 6, true, EAlgorithmStatus.OPTIONAL, 192, 128, "AES/CBC/NoPadding");
        add("aes256-cbc", 7, true, EAlgorithmStatus.OPTIONAL, 256, 128, "AES/CBC/NoPadding");
        add("3des-cbc", 8, true, EAlgorithmStatus.REQUIRED, 192, 64, "DESede/CBC/NoPadding");
        // Entries added with supported false are never probed, so their provider stays null and
        // getSupported excludes them even if setSupported(true) is called later.
        add("twofish256-cbc", 9, false, EAlgorithmStatus.OPTIONAL, 256, 128,
                "Twofish/CBC/NoPadding");
        add("twofish-cbc", 10, false, EAlgorithmStatus.OPTIONAL, 256, 128, "Twofish/CBC/NoPadding");
        add("twofish128-cbc", 11, false, EAlgorithmStatus.OPTIONAL, 128, 128,
                "Twofish/CBC/NoPadding");
        add("blowfish-cbc", 12, false, EAlgorithmStatus.OPTIONAL, 128, 64, "Blowfish/CBC/NoPadding");
        add("blowfish-ctr", 13, false, EAlgorithmStatus.OPTIONAL, 256, 64, "Blowfish/CTR/NoPadding");
        add("twofish256-ctr", 14, false, EAlgorithmStatus.OPTIONAL, 256, 128,
                "Twofish/CTR/NoPadding");
        add("twofish192-ctr", 15, false, EAlgorithmStatus.OPTIONAL, 192, 128,
                "Twofish/CTR/NoPadding");
        add("twofish128-ctr", 16, false, EAlgorithmStatus.OPTIONAL, 128, 128,
                "Twofish/CTR/NoPadding");
        add("serpent256-ctr", 17, false, EAlgorithmStatus.OPTIONAL, 256, 128,
                "Serpent/CTR/NoPadding");
        add("serpent192-ctr", 18, false, EAlgorithmStatus.OPTIONAL, 192, 128,
                "Serpent/CTR/NoPadding");
        add("serpent128-ctr", 19, false, EAlgorithmStatus.OPTIONAL, 128, 128,
                "Serpent/CTR/NoPadding");
        add("idea-ctr", 20, false, EAlgorithmStatus.OPTIONAL, 128, 64, "IDEA/CTR/NoPadding");
        add("cast128-ctr", 21, false, EAlgorithmStatus.OPTIONAL, 128, 64, "CAST5/CTR/NoPadding");
        add("twofish192-cbc", 22, false, EAlgorithmStatus.OPTIONAL, 192, 128,
                "Twofish/CBC/NoPadding");
        add("serpent256-cbc", 23, false, EAlgorithmStatus.OPTIONAL, 256, 128,
                "Serpent/CBC/NoPadding");
        add("serpent192-cbc", 24, false, EAlgorithmStatus.OPTIONAL, 192, 128,
                "Serpent/CBC/NoPadding");
        add("serpent128-cbc", 25, false, EAlgorithmStatus.OPTIONAL, 128, 128,
                "Serpent/CBC/NoPadding");
        add("idea-cbc", 26, false, EAlgorithmStatus.OPTIONAL, 128, 64, "IDEA/CBC/NoPadding");
        add("cast128-cbc", 27, false, EAlgorithmStatus.OPTIONAL, 128, 64, "CAST5/CBC/NoPadding");
        // Order 100 puts none after every other cipher; it is flagged unsupported yet getSupported
        // still returns it through isNone.
        add("none", 100, false, EAlgorithmStatus.NOT_RECOMMENDED, 0, 8, "NONE");
    }

    /**
     * Construct a copy of an existing algorithm set.
     */
    public CipherAlgos(CipherAlgos src)
    {
        // Only the fields that the CipherAlgo copy constructor copies carry over; initialized
        // ciphers and any saved exception do not.
        for (String tag : src.fBySSHTag.keySet())
        {
            fBySSHTag.put(tag, new CipherAlgo((CipherAlgo) src.fBySSHTag.get(tag)));
        }
    }

    /**
     * Retrieve CipherAlgo objects based on a list of tags. Unknown tags are skipped.
     * 
     * @return the tagged algorithms that are present
     */
    public List<CipherAlgo> getNamed(String[] names)
    {
        List<CipherAlgo> result = Lists.newArrayList();
        // The result follows the order of names, not the order field, and a name given twice
        // yields the same object twice.
        for (String name : names)
        {
            CipherAlgo algo = (CipherAlgo) fBySSHTag.get(name);
            if (algo != null)
            {
                result.add(algo);
            }
        }
        return result;
    }

    /**
     * Retrieve the supported cipher algorithms, sorted. An algorithm is supported if it is flagged
     * as supported and a provider was found for it. The none algorithm is always included.
     * 
     * @return supported algorithms
     */
    public List<CipherAlgo> getSupported()
    {
        List<CipherAlgo> result = Lists.newArrayList();
        for (Algo algo : fBySSHTag.values())
        {
            // Both conditions are needed: a cipher flagged supported whose provider probe failed
            // in add has a null provider and is left out.
            if ((algo.isSupported() && algo.getProvider() != null) || algo.isNone())
            {
                result.add((CipherAlgo) algo);
            }
        }
        sort(result);
        return result;
    }

    /**
     * Add a CipherAlgo. For a supported algorithm each registered provider of the cipher is tried,
     * and the first one that can initialize the transformation becomes the provider.
     */
    private void add(String sshTag, int order, boolean supported, EAlgorithmStatus status,
            int keyBits, int blockBits, String transformation)
    {
        Provider provider = null;
        if (supported)
        {
            String[] parts = transformation.split("/");
            // Security.getProviders returns null when no provider advertises the base algorithm,
            // which the loop condition guards against.
            Provider[] providers = Security.getProviders("Cipher." + parts[0]);
            for (int i = 0; providers != null && i < providers.length; i++)
            {
                try
                {
                    Cipher cipher = Cipher.getInstance(transformation, providers[i]);
                    int keyBytes = keyBits / 8;
                    // The key is sized keyBits / 8, for example 32 bytes for aes256-ctr, so a
                    // provider that rejects that key length throws and the next provider is tried.
                    byte[] keyData = new byte[keyBytes];
                    SecretKeySpec keyspec = new SecretKeySpec(keyData, parts[0]);
                    // The IV length is the cipher's own block size, for example 16 bytes for AES
                    // and 8 for DESede, taken from a 32-byte array.
                    IvParameterSpec iv = new IvParameterSpec(new byte[32], 0, cipher.getBlockSize());
                    cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);
                    // The first provider whose init succeeds is kept. If every provider fails, the
                    // entry is still registered with a null provider.
                    provider = cipher.getProvider();
                    break;
                }
                catch (Exception e)
                {
                    // This provider cannot handle the transformation; try the next one.
                }
            }
        }

        if (fShouldLog)
        {
            Log.info("Symmetric cipher algorithm " + sshTag + " provider: "
                    + (provider == null ? "none" : provider.getName()));
        }
        // Putting a tag that is already present replaces the earlier entry.
        fBySSHTag.put(sshTag, new CipherAlgo(sshTag, order, supported, status, provider, keyBits, blockBits,
                transformation));
    }

    /**
     * Retrieve a particular CipherAlgo by name
     * 
     * @return the tagged CipherAlgo
     */
    public CipherAlgo getCipherAlgo(String tag)
    {
        // Returns null for an unknown tag; the cast holds because only CipherAlgo objects are
        // stored in this map.
        return (CipherAlgo) fBySSHTag.get(tag);
    }
}
