/*
 * Holds the state used to protect packets: a packet sequence counter, the current cipher, MAC and
 * compression algorithms, a KEXINIT packet, and a protocol ID string. The session reads its
 * receiving context's sequence number when it reports an unknown packet. The constructor starts
 * each algorithm slot with the entry named "none" from its family in Algorithms, and setters
 * replace them later.
 */
package com.draritra.ssh;

import com.draritra.ssh.algos.Algorithms;
import com.draritra.ssh.algos.CipherAlgo;
import com.draritra.ssh.algos.CompressionAlgo;
import com.draritra.ssh.algos.MACAlgo;
import com.draritra.ssh.packets.KEXINIT;

public class SSHEncryptionContext {
    /**
     * Starts at 0 and changes only through incrementPacketSequenceNumber. Java int arithmetic
     * wraps, so after Integer.MAX_VALUE the next value is Integer.MIN_VALUE.
     */
    private int fPacketSequenceNumber;
    
    private CipherAlgo fCipher;
    private MACAlgo fMAC;
    private CompressionAlgo fCompression;
    
    /**
     * Null until setKeyExchangeInitializationPacket is called.
     */
    private KEXINIT fKeyExchangeInitializationPacket;

    /**
     * Null until setProtocolID is called.
     */
    private String fProtocolID;

    @SuppressWarnings("javadoc")
    public SSHEncryptionContext(Algorithms algos) {
        fCipher = algos.getCipherAlgos().getCipherAlgo("none");
        fMAC = algos.getMACAlgos().getMACAlgo("none");
        fCompression = algos.getCompressionAlgos().getCompressionAlgo("none");
    }

    @SuppressWarnings("javadoc")
    public int getPacketSequenceNumber() {
        return fPacketSequenceNumber;
    }

    @SuppressWarnings("javadoc")
    public void incrementPacketSequenceNumber() {
        ++fPacketSequenceNumber;
    }

    @SuppressWarnings("javadoc")
    public KEXINIT getKeyExchangeInitializationPacket() {
        return fKeyExchangeInitializationPacket;
    }
    
    @SuppressWarnings("javadoc")
    public void setKeyExchangeInitializationPacket(KEXINIT keyExchangeInitializationPacket) {
        fKeyExchangeInitializationPacket = keyExchangeInitializationPacket;
    }
    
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
    public String getProtocolID() {
        return fProtocolID;
    }
    
    @SuppressWarnings("javadoc")
    public void setProtocolID(String protocolID) {
        fProtocolID = protocolID;
    }
}
