package com.draritra.ssh.algos;

import com.google.common.collect.Lists;
import com.draritra.ssh.enums.EAlgorithmStatus;

import java.util.List;

/**
 * A container for the compression algorithms. These are used to compress packet data that may be
 * decompressed easily.
 */
public class CompressionAlgos extends Algos
{


    /**
     * Construct the list of the SSH supported compression algorithms.
     */
    public CompressionAlgos()
    {
        // Only none is flagged supported, so getSupported() returns just [none]. The zlib entries
        // can still be found by tag.
        add("zlib", 1, false, EAlgorithmStatus.OPTIONAL);
        add("zlib@openssh.com", 2, false, EAlgorithmStatus.OPTIONAL);
        add("none", 3, true, EAlgorithmStatus.REQUIRED);
    }

    /**
     * Construct a copy of an existing algorithm set.
     */
    public CompressionAlgos(CompressionAlgos src)
    {
        // Each CompressionAlgo is copied, so changing the copy's flags leaves the source
        // untouched.
        for (String tag : src.fBySSHTag.keySet())
        {
            fBySSHTag.put(tag, new CompressionAlgo((CompressionAlgo) src.fBySSHTag.get(tag)));
        }
    }

    /**
     * Retrieve CompressionAlgo objects based on a list of tags. Unknown tags are skipped.
     * 
     * @return the tagged algorithms that are present
     */
    public List<CompressionAlgo> getNamed(String[] names)
    {
        List<CompressionAlgo> result = Lists.newArrayList();
        for (String name : names)
        {
            CompressionAlgo algo = (CompressionAlgo) fBySSHTag.get(name);
            if (algo != null)
            {
                result.add(algo);
            }
        }
        return result;
    }

    /**
     * Retrieve the supported compression algorithms, sorted.
     * 
     * @return supported algorithms
     */
    public List<CompressionAlgo> getSupported()
    {
        List<CompressionAlgo> result = Lists.newArrayList();
        for (Algo algo : fBySSHTag.values())
        {
            // Unlike ciphers, no provider is required, since every compression entry has a null
            // provider.
            if (algo.isSupported())
            {
                result.add((CompressionAlgo) algo);
            }
        }
        sort(result);
        return result;
    }

    /**
     * Add an algorithm
     * 
     * @param sshTag identifier
     * @param order for preference ordering
     * @param supported whether this algorithm is supported
     * @param status required or not
     */
    private void add(String sshTag, int order, boolean supported, EAlgorithmStatus status)
    {
        // The provider is always null for compression algorithms.
        fBySSHTag.put(sshTag, new CompressionAlgo(sshTag, order, supported, status, null));
    }


    /**
     * Retrieve a specific algorithm by its SSH tag.
     * 
     * @param tag the SSH tag
     * @return the algorithm, or null if there is none
     */
    public CompressionAlgo getCompressionAlgo(String tag)
    {
        return (CompressionAlgo) fBySSHTag.get(tag);
    }
}
