package com.draritra.ssh.packets;

import com.draritra.ssh.algos.Algo;
import com.draritra.ssh.algos.Algorithms;
import com.draritra.ssh.algos.CipherAlgo;
import com.draritra.ssh.algos.CompressionAlgo;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.algos.MACAlgo;
import com.draritra.ssh.algos.SignatureAlgo;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.security.SecureRandom;

/**
 * The Key Exchange initialization packet sent after the protocol version exchange.
 */
public class KEXINIT extends APacket
{
    /**
     * Sixteen random bytes when built locally; on a decoded packet, whatever the peer sent.
     */
    private byte[] fCookie;
    private List<KeyExchangeAlgo> fKeyExchangeAlgorithms;
    private List<SignatureAlgo> fSigningAlgorithms;
    private List<CipherAlgo> fCipherClientToServer;
    private List<CipherAlgo> fCipherServerToClient;
    private List<MACAlgo> fMACClientToServer;
    private List<MACAlgo> fMACServerToClient;
    private List<CompressionAlgo> fCompressionClientToServer;
    private List<CompressionAlgo> fCompressionServerToClient;
    private boolean fFirstPacketFollows;
    /**
     * Exact payload bytes last encoded or decoded; null until encode() or decode() has run.
     */
    private byte[] fRawPacket;
    private Algorithms fAlgorithms;
    private boolean fIsClient;

    /**
     * Constructor for the client side usage
     * @param config
     *  Configuration to incorporate
     */
    public KEXINIT(SSHConfig config) {
        super(ESSHPacketType.KEXINIT);
        Algorithms algos = config.getAlgorithms();
        // Each chained assignment makes both directions share one list instance, so changing one
        // direction's list changes the other.
        fCipherClientToServer = fCipherServerToClient = algos.getCipherAlgos().getSupported();
        fMACClientToServer = fMACServerToClient = algos.getMACAlgos().getSupported();
        fCompressionClientToServer = fCompressionServerToClient = algos.getCompressionAlgos().getSupported();
        fSigningAlgorithms = algos.getSigningAlgos().getSupported();
        fKeyExchangeAlgorithms = algos.getKeyExchangeAlgos().getSupported();

        // Filter Diffie-Hellman algorithms to respect the configuration
        Iterator<KeyExchangeAlgo> i = fKeyExchangeAlgorithms.iterator();
        // Removal changes the list that getSupported() returned, so that list must support
        // Iterator.remove.
        while (i.hasNext()) {
            KeyExchangeAlgo kexAlg = i.next();
            // Keeps an algorithm only when its key length range overlaps the configured range.
            // With config min 2048 and max 4096, an algorithm spanning 1024 to 8192 stays; one
            // capped at 1024 is removed.
            if ((kexAlg.getMinKeyLen() > config.getInt("diffie_hellman_group_length.max")) ||
                (kexAlg.getMaxKeyLen() < config.getInt("diffie_hellman_group_length.min")))
            {
                i.remove(); // Filter-out algorithms that do not respect config
            }
        }

        fFirstPacketFollows = false;
        fIsClient = true;
        // A fresh cookie for each instance; the array is assigned to fCookie before it is filled.
        new SecureRandom().nextBytes(fCookie = new byte[16]);
    }

    /**
     * Construct an instance of this class from a raw packet received from an SSH server.
     * @param buffer
     *  Decoded packet buffer
     * @param algos
     *  the locally supported algorithms
     */
    public KEXINIT(ByteBuffer buffer, Algorithms algos) {
        // Must be set before decodeBuffer, because decode resolves names against these algorithms.
        fAlgorithms = algos;
        fIsClient = false;
        decodeBuffer(buffer, ESSHPacketType.KEXINIT);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // Save raw packet
        buffer.position(buffer.position() - 1); // Backup packet type
        // Position was moved back one byte, so the saved copy starts at the type byte.
        // saveRawPacket restores the position, and get() then skips that byte. Decode must
        // therefore be entered just past the type byte.
        saveRawPacket(buffer);
        buffer.get(); // SKip packet type

        // We expect at least 16 bytes of cookie
        if (buffer.remaining() < 16) {
            return false;
        }
        fCookie = new byte[16];
        buffer.get(fCookie);

        // Each getNames call consumes the next name list, so these calls must stay in wire order.
        // A null from getNames is passed unchanged to getNamed.
        fKeyExchangeAlgorithms = fAlgorithms.getKeyExchangeAlgos().getNamed(getNames(buffer));
        fSigningAlgorithms = fAlgorithms.getSigningAlgos().getNamed(getNames(buffer));
        fCipherClientToServer = fAlgorithms.getCipherAlgos().getNamed(getNames(buffer));
        fCipherServerToClient = fAlgorithms.getCipherAlgos().getNamed(getNames(buffer));
        fMACClientToServer = fAlgorithms.getMACAlgos().getNamed(getNames(buffer));
        fMACServerToClient = fAlgorithms.getMACAlgos().getNamed(getNames(buffer));
        fCompressionClientToServer = fAlgorithms.getCompressionAlgos().getNamed(getNames(buffer));
        fCompressionServerToClient = fAlgorithms.getCompressionAlgos().getNamed(getNames(buffer));
        // Language lists are read only to move past them.
        getNames(buffer); // Language client-to-server
        getNames(buffer); // Languages server-to-client
        // One boolean byte plus the four-byte reserved field.
        if (buffer.remaining() < 5) {
            return false;
        }
        fFirstPacketFollows = Bytes.decodeBoolean(buffer);
        buffer.getInt(); // Skip uint32 value

        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    public ByteBuffer encode() {
        byte[] kexBytes = getAlgosBytes(fKeyExchangeAlgorithms);
        byte[] sgnBytes = getAlgosBytes(fSigningAlgorithms);
        byte[] ccsBytes = getAlgosBytes(fCipherClientToServer);
        byte[] cscBytes = getAlgosBytes(fCipherServerToClient);
        byte[] mcsBytes = getAlgosBytes(fMACClientToServer);
        byte[] mscBytes = getAlgosBytes(fMACServerToClient);
        byte[] pcsBytes = getAlgosBytes(fCompressionClientToServer);
        byte[] pscBytes = getAlgosBytes(fCompressionServerToClient);

        // Counts the 16-byte cookie, a 4-byte length prefix for each of the ten name lists, 1
        // boolean byte, 4 reserved bytes, and the list contents. With every list empty this is 16
        // + 40 + 1 + 4 = 61.
        int len = 4   // KEX bytes
                  + 4 // Signing bytes
                  + 4 // Cipher C-to-S bytes
                  + 4 // Cipher S-to-C bytes
                  + 16; // Cookie bytes

        len += kexBytes.length
               + sgnBytes.length
               + ccsBytes.length
               + cscBytes.length;

        len += 4 // MAC C-to-S bytes
               + 4 // MAC S-to-C bytes
               + 4 // Compression C-to-S bytes
               + 4 // Compression S-to-C bytes
               + 4 // Language C-to-S bytes
               + 4 // Language S-to-C bytes
               + 1 // First packet follows
               + 4; // Reserved

        len += mcsBytes.length
               + mscBytes.length
               + pcsBytes.length
               + pscBytes.length;

        ByteBuffer buffer = encode(len);
        buffer.put(fCookie);
        Bytes.encodeBinaryString(buffer, kexBytes);     // Key exchange algorithms
        Bytes.encodeBinaryString(buffer, sgnBytes);     // Signing algorithms
        Bytes.encodeBinaryString(buffer, ccsBytes);     // Cipher Client->Server
        Bytes.encodeBinaryString(buffer, cscBytes);     // Cipher Server->Client
        Bytes.encodeBinaryString(buffer, mcsBytes);     // MAC Client->Server
        Bytes.encodeBinaryString(buffer, mscBytes);     // MAC Server->Client
        Bytes.encodeBinaryString(buffer, pcsBytes);     // Compression Client->Server
        Bytes.encodeBinaryString(buffer, pscBytes);     // Compression Server->Client
        Bytes.encodeBinaryString(buffer, new byte[0]);  // Language Client->Server
        Bytes.encodeBinaryString(buffer, new byte[0]);  // Language Server->Client
        // Always written as false, whatever fFirstPacketFollows holds.
        Bytes.encodeBoolean(buffer, false);             // First packet follows
        buffer.putInt(0); // reserved
        // Flip first, so saveRawPacket copies everything written, starting from position zero.
        buffer.flip();
        saveRawPacket(buffer);
        return buffer;
    }

    /**
     * Copies the bytes from position to limit and leaves the position where it was.
     */
    private void saveRawPacket(ByteBuffer buffer) {
        fRawPacket = new byte[buffer.remaining()];
        int oldPos = buffer.position();
        buffer.get(fRawPacket);
        buffer.position(oldPos);
    }

    /**
     * Utility method to generate a name list byte array out of a list of algorithms.
     * @param algos
     *  List of algorithms to encode
     * @return
     *  Array of bytes for the given list
     */
    private byte[] getAlgosBytes(List<? extends Algo> algos) {
        // Tags are joined with bare commas, so tags a and b give "a,b". An empty list gives an
        // empty array.
        StringBuilder sb = new StringBuilder();
        for (Algo algo : algos) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(algo.getSSHTag());
        }
        return Bytes.getASCIIBytes(sb.toString());
    }

    /**
     * Utility method to get a comma-separated list of strings from a name list in a packet
     * @param buffer
     *  Buffer containing a named list to decode.
     * @return
     *  Array of individual names.
     */
    private String[] getNames(ByteBuffer buffer) {
        // Returns null when the string cannot be decoded. An empty list yields one empty name,
        // because "".split(",") returns [""].
        String nameList = Bytes.decodeASCIISSHString(buffer);
        return (nameList == null) ? null : nameList.split(",");
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // "Client" for packets built from config, "Server" for decoded ones.
        sb.append(fIsClient ? "Client" : "Server");
        sb.append(" KEXINIT:\n");
        sb.append("    Cookie: "); sb.append(toString(fCookie)); sb.append('\n');
        sb.append(getNameList("    Key Exchange Algorithms: ", fKeyExchangeAlgorithms));
        sb.append(getNameList("    Signature Algorithms: ", fSigningAlgorithms));
        sb.append(getNameList("    Client-to-Server Cipher Algorithms: ", fCipherClientToServer));
        sb.append(getNameList("    Client-to-Server MAC Algorithms: ", fMACClientToServer));
        sb.append(getNameList("    Client-to-Server Compression Algorithms: ", fCompressionClientToServer));
        sb.append(getNameList("    Server-to-Client Cipher Algorithms: ", fCipherServerToClient));
        sb.append(getNameList("    Server-to-Client MAC Algorithms: ", fMACServerToClient));
        sb.append(getNameList("    Server-to-Client Compression Algorithms: ", fCompressionServerToClient));
        sb.append("    First packet follows: "); sb.append(fFirstPacketFollows); sb.append('\n');
        return sb.toString();
    }

    private String getNameList(String tag, List<? extends Algo> algos) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        boolean notFirst = false;
        // Uses ", " for display only; the wire form from getAlgosBytes has no spaces.
        for (Algo algo : algos) {
            if (notFirst) {
                sb.append(", ");
            }
            notFirst = true;
            sb.append(algo.getSSHTag());
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Returns the internal array itself.
     */
    public byte[] getCookie() {
        return fCookie;
    }

    public List<KeyExchangeAlgo> getKeyExchangeAlgorithms() {
        return fKeyExchangeAlgorithms;
    }

    public List<SignatureAlgo> getSignatureAlgorithms() {
        return fSigningAlgorithms;
    }

    public List<CipherAlgo> getCipherClientToServer() {
        return fCipherClientToServer;
    }

    public List<CipherAlgo> getCipherServerToClient() {
        return fCipherServerToClient;
    }

    public List<MACAlgo> getMACClientToServer() {
        return fMACClientToServer;
    }

    public List<MACAlgo> getMACServerToClient() {
        return fMACServerToClient;
    }

    public List<CompressionAlgo> getCompressionClientToServer() {
        return fCompressionClientToServer;
    }

    public List<CompressionAlgo> getCompressionServerToClient() {
        return fCompressionServerToClient;
    }

    public boolean isFirstPacketFollows() {
        return fFirstPacketFollows;
    }

    public byte[] getRawPacket() {
        return fRawPacket;
    }
}
