package com.draritra.ssh.algos;

import com.google.common.collect.Lists;
import com.draritra.ssh.SSHPendingEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.exceptions.NoAlgorithmException;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.KEXINIT;

import java.util.List;

/**
 * A container for the algorithms used for communicating to this particular SSH endpoint. It can be
 * copied so that a session can reconfigure its own set.
 */
public class Algorithms
{


    private CipherAlgos fCipherAlgos;
    private CompressionAlgos fCompressionAlgos;
    private KeyExchangeAlgos fKeyExchangeAlgos;
    private MACAlgos fMACAlgos;
    private SignatureAlgos fSigningAlgos;

    /**
     * Create the collections of all known algorithms.
     */
    public Algorithms(boolean shouldLog)
    {
        fCipherAlgos = new CipherAlgos(shouldLog);
        fCompressionAlgos = new CompressionAlgos();
        fKeyExchangeAlgos = new KeyExchangeAlgos(shouldLog);
        fMACAlgos = new MACAlgos(shouldLog);
        fSigningAlgos = new SignatureAlgos(shouldLog);
    }

    /**
     * Create a copy of a set of algorithms. This is usually done so a session has a distinct copy of
     * the available algorithms which it can disable or reconfigure. The object passed is not
     * changed.
     */
    public Algorithms(Algorithms algos)
    {
        // Every collection is copied entry by entry, so disabling or reordering algorithms in this
        // session's copy leaves the source Algorithms untouched.
        fCipherAlgos = new CipherAlgos(algos.fCipherAlgos);
        fCompressionAlgos = new CompressionAlgos(algos.fCompressionAlgos);
        fKeyExchangeAlgos = new KeyExchangeAlgos(algos.fKeyExchangeAlgos);
        fMACAlgos = new MACAlgos(algos.fMACAlgos);
        fSigningAlgos = new SignatureAlgos(algos.fSigningAlgos);
    }


    /**
     * This handles the state changes in algorithm choice.
     */
    public static void choose(AMsg msg, KEXINIT client, KEXINIT server)
            throws NoAlgorithmException
    {
        SSHSessionState state = msg.getState();
        // Compression, cipher and MAC are agreed before key exchange and host key. A
        // NoAlgorithmException from either step stops the choice before the key exchange algorithm
        // is stored.
        setupPendingContexts(client, server, state);
        setupSession(client, server, state);
    }

    /**
     * Retrieve a list of all of the selectable algorithms. These are used to tell a human what
     * algorithms are available. The format of the tags is to prefix the specific tag with the type
     * of algorithm so that human who is prone to read examples rather than documentation can
     * cut/paste the tag.
     * 
     * @return all tags for available algorithms
     */
    public List<String> getTags()
    {
        // Groups always come out in this fixed order. Within a group the order is that of the
        // backing HashMap, not preference order.
        List<String> result = Lists.newArrayList();
        result.addAll(getTags(fCipherAlgos, "cipher"));
        result.addAll(getTags(fCompressionAlgos, "compression"));
        result.addAll(getTags(fKeyExchangeAlgos, "key_exchange"));
        result.addAll(getTags(fMACAlgos, "mac"));
        result.addAll(getTags(fSigningAlgos, "signature"));
        return result;
    }

    /**
     * Retrieve a specific algorithm with information using a tag returned by getTags().
     */
    public Algo getAlgo(String tag)
    {
        Algo result = null;
        // The tag is expected in the prefix.tag form produced by getTags(), e.g.
        // "cipher.aes128-ctr" gives ["cipher", "aes128-ctr"]. Only the first dot splits, so
        // "compression.zlib@openssh.com" keeps its tag whole. An unknown prefix returns null.
        String[] parts = tag.split("\\.", 2);
        if ("cipher".equals(parts[0]))
        {
            result = fCipherAlgos.get(parts[1]);
        }
        else if ("compression".equals(parts[0]))
        {
            result = fCompressionAlgos.get(parts[1]);
        }
        else if ("key_exchange".equals(parts[0]))
        {
            result = fKeyExchangeAlgos.get(parts[1]);
        }
        else if ("mac".equals(parts[0]))
        {
            result = fMACAlgos.get(parts[1]);
        }
        else if ("signature".equals(parts[0]))
        {
            result = fSigningAlgos.get(parts[1]);
        }
        return result;
    }

    /**
     * Add a tag prefix to each algorithm tag of the collection.
     */
    private List<String> getTags(Algos collection, String tagPrefix)
    {
        List<String> tags = collection.getTags();
        List<String> result = Lists.newArrayList();
        for (String tag : tags)
        {
            // For example "cipher" and "aes128-ctr" become "cipher.aes128-ctr", which getAlgo
            // splits back apart.
            result.add(tagPrefix + "." + tag);
        }
        return result;
    }

    /**
     * Choose the key exchange and host key algorithms. The first agreed key exchange algorithm is
     * taken; if it needs an encrypting host key, the first agreed signature algorithm that can
     * encrypt is used, otherwise the first agreed signature algorithm.
     */
    protected static void setupSession(KEXINIT client, KEXINIT server, SSHSessionState state)
            throws NoAlgorithmException
    {
        // choose throws when no tag is shared. So past these calls both kexs and sigs hold at
        // least one entry, in client order, and sigs.get(0) exists.
        List<Algo> kexs =
                choose(client.getKeyExchangeAlgorithms(), server.getKeyExchangeAlgorithms(),
                        "key exchange");
        List<Algo> sigs =
                choose(client.getSignatureAlgorithms(), server.getSignatureAlgorithms(), "signature");
        Algo encryptingSig = null;
        // This is the client's most preferred agreed signature that can encrypt. It stays null
        // when no agreed signature can.
        for (Algo sig : sigs)
        {
            // The cast relies on the signature lists of a KEXINIT holding only SignatureAlgo
            // objects.
            if (((SignatureAlgo) sig).canEncrypt())
            {
                encryptingSig = sig;
                break;
            }
        }

        Algo selKex = null;
        Algo selSig = null;
        // Key exchanges are tried in client order. One that needs an encrypting host key is
        // skipped when encryptingSig is null, and the next agreed key exchange is tried.
        for (Algo kexa : kexs)
        {
            KeyExchangeAlgo kex = (KeyExchangeAlgo) kexa;
            if (!kex.isNeedsEncryptingHostKey())
            {
                selKex = kex;
                selSig = sigs.get(0);
                break;
            }
            else if (encryptingSig != null)
            {
                selKex = kex;
                selSig = encryptingSig;
                break;
            }
        }
        if (selKex == null)
        {
            throw new NoAlgorithmException("key exchange");
        }
        else if (selSig == null)
        {
            throw new NoAlgorithmException("signature");
        }
        state.setKeyExchangeAlgorithm((KeyExchangeAlgo) selKex);
        state.setSigningAlgorithm((SignatureAlgo) selSig);
    }

    /**
     * Choose the compression, cipher and MAC algorithms for both directions. The first algorithm
     * in the client list that the server also offers is taken.
     */
    protected static void setupPendingContexts(KEXINIT client, KEXINIT server, SSHSessionState state)
            throws NoAlgorithmException
    {
        SSHPendingEncryptionContext sending = new SSHPendingEncryptionContext();
        SSHPendingEncryptionContext receiving = new SSHPendingEncryptionContext();
        // The sending context takes the client-to-server lists and the receiving context the
        // server-to-client lists. This matches the key letters CipherAlgo uses for initSending and
        // initReceiving.
        sending.setCompression((CompressionAlgo) chooseOne(client.getCompressionClientToServer(),
                server.getCompressionClientToServer(), "client-to-server compression"));
        receiving.setCompression((CompressionAlgo) chooseOne(client.getCompressionServerToClient(),
                server.getCompressionServerToClient(), "server-to-client compression"));
        sending.setCipher((CipherAlgo) chooseOne(client.getCipherClientToServer(),
                server.getCipherClientToServer(), "client-to-server symmetric cipher"));
        receiving.setCipher((CipherAlgo) chooseOne(client.getCipherServerToClient(),
                server.getCipherServerToClient(), "server-to-client symmetric cipher"));
        sending.setMAC((MACAlgo) chooseOne(client.getMACClientToServer(),
                server.getMACClientToServer(), "client-to-server MAC"));
        receiving.setMAC((MACAlgo) chooseOne(client.getMACServerToClient(),
                server.getMACServerToClient(), "server-to-client MAC"));
        // Both contexts are stored only after all six choices succeed. A failure on any of them
        // leaves the state's pending contexts as they were.
        state.setPendingReceivingContext(receiving);
        state.setPendingSendingContext(sending);
    }

    /**
     * Convenience method for choosing only one value.
     * 
     * @return first match
     */
    private static Algo chooseOne(List<? extends Algo> clientAlgos, List<? extends Algo> serverAlgos,
            String cause)
            throws NoAlgorithmException
    {
        List<Algo> algos = choose(clientAlgos, serverAlgos, cause);
        // Index 0 is the client's most preferred algorithm that the server also offers.
        return algos.get(0);
    }


    /**
     * Take a complementary list of algorithms and find intersection of ssh tags for both lists, in
     * client order.
     * 
     * @return the intersection of the two algorithm lists
     */
    private static List<Algo> choose(List<? extends Algo> clientAlgos,
            List<? extends Algo> serverAlgos, String cause)
            throws NoAlgorithmException
    {
        // The outer loop fixes client order. For example, client [a, b] and server [b, a] give [a,
        // b]. A client tag listed twice by the server is added twice.
        List<Algo> result = Lists.newArrayList();
        for (Algo clientAlgo : clientAlgos)
        {
            for (Algo serverAlgo : serverAlgos)
            {
                if (clientAlgo.getSSHTag().equals(serverAlgo.getSSHTag()))
                {
                    result.add(clientAlgo);
                }
            }
        }
        // An empty list on either side also ends here. The message lists both sides by tag through
        // Algo.toString().
        if (result.size() == 0)
        {
            throw new NoAlgorithmException("Could not agree on " + cause + " algorithm\nClient: "
                    + clientAlgos.toString() + "\nServer: " + serverAlgos.toString());
        }
        return result;
    }

    public CipherAlgos getCipherAlgos()
    {
        return fCipherAlgos;
    }

    public CompressionAlgos getCompressionAlgos()
    {
        return fCompressionAlgos;
    }

    public KeyExchangeAlgos getKeyExchangeAlgos()
    {
        return fKeyExchangeAlgos;
    }

    public MACAlgos getMACAlgos()
    {
        return fMACAlgos;
    }

    public SignatureAlgos getSigningAlgos()
    {
        return fSigningAlgos;
    }
}
