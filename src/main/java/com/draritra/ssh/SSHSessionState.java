/*
 * Holds the per-connection state of an SSH session: socket channel and selection key, current and
 * pending encryption contexts, protocol version data, timers, flags, timestamps and byte counters,
 * which the protocol engine and other code read and change through getters and setters. Outgoing
 * packets go through sendPacket, which either holds them back while keys are being negotiated or
 * wraps their bytes in a WriteMsg on a concurrent write queue and turns on OP_WRITE interest. API
 * messages go through post, which hands job messages to their job and otherwise queues them on a
 * bounded blocking queue and tells the channels. Interest changes and readiness checks on the
 * selection key are synchronized on the key itself. Key negotiation steps are forwarded to one
 * CryptoContextNegotiation instance.
 */
package com.draritra.ssh;

import com.google.common.collect.Lists;
import com.draritra.ssh.algos.Algorithms;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.algos.SignatureAlgo;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.api.SSHErrorInjector;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.APIJobMsg;
import com.draritra.ssh.api.msgs.APIMsg;
import com.draritra.ssh.auth.AuthMethods;
import com.draritra.ssh.channels.Channels;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.APacket;
import com.draritra.ssh.packets.CHANNEL_DATA;
import com.draritra.ssh.packets.KEXINIT;
import com.draritra.ssh.util.CryptoContextNegotiation;
import com.draritra.ssh.util.DeferrableLogger;
import com.draritra.ssh.util.SecureRandomGenerator;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*-----------------------------------------------------------------------------------*/
/*  Session state                                                                    */
/*-----------------------------------------------------------------------------------*/
public class SSHSessionState {
    /**
     * Capacity of fMsgQueue; once 10000 messages are waiting, ArrayBlockingQueue.add in post
     * throws IllegalStateException.
     */
    private final static int   MAX_MSG_QUEUE_SIZE = 10000;
    /**
     * Shared by all instances and pre-incremented once per construction, so the first session gets
     * number 1, the second 2, and so on.
     */
    private static volatile int LAST_SESSION_NUMBER = 0;

    /**
     * Volatile so that a channel, key, size or injector set on one thread is seen by other threads
     * reading it.
     */
    private volatile SocketChannel          fChannel;
    private volatile SelectionKey           fKey;
    private volatile int                    fMaxPacketSize;
    private volatile SSHErrorInjector       fErrorInjector;

    /**
     * Holds encoded packets in the order sendPacket queued them; other code reaches it through
     * getWriteQueue.
     */
    private ConcurrentLinkedQueue<WriteMsg> fWriteQueue;
    private volatile SSHConfig fConfig;
    private BlockingQueue<APIMsg>    fMsgQueue      = new ArrayBlockingQueue<APIMsg>(MAX_MSG_QUEUE_SIZE);
    /**
     * Starts as NOT_READY and changes only through setStatus.
     */
    private SSHStatus                fStatus        = SSHStatus.NOT_READY;
    private String                   fStatusDescription;
    private volatile DeferrableLogger fLogger;
    /**
     * Built with a reference back to this state object.
     */
    private SSHExpectedMsgs          fExpected      = new SSHExpectedMsgs(this);
    private boolean                  fConnectedTCP;
    private boolean                  fShutdown;
    private boolean                  fKeysExchanged;
    private boolean                  fError;
    private boolean                  fAuthenticated;
    private boolean                  fNegotiatingKeys;
    /**
     * Never null after construction, because the constructor ends with clearBuffer, unless
     * setReadBuffer is given null.
     */
    private byte[]                   fReadBuffer;
    /**
     * Null until setSession is called, so haveSession must not be called before then.
     */
    private WeakReference<SSHSession>fSession;
    private InetSocketAddress        fSocketAddress;
    private SSHCredential            fCredential;
    /**
     * Taken from the shared counter at construction; setSessionNumber can replace it without
     * touching the counter.
     */
    private int                      fSessionNumber = ++LAST_SESSION_NUMBER;
    private boolean                  fMessageFrames;
    private String                   fMajorVersion;
    private String                   fMinorVersion;
    private boolean                  fIsVersion2;
    private SSHEncryptionContext     fSendingContext;
    private SSHEncryptionContext     fReceivingContext;
    private KeyExchangeAlgo          fKeyExchangeAlgorithm;
    private SignatureAlgo            fSigningAlgorithm;
    private SSHPendingEncryptionContext fPendingSendingContext;
    private SSHPendingEncryptionContext fPendingReceivingContext;
    private byte[]                   fHostKey;
    private byte[]                   fSessionIdentifier;
    private byte[]                   fFirstBlock;
    private SSHProtocolEngine        fEngine;
    private SSHTimer                 fTCPConnectionTimeout;
    private SSHTimer                 fProtocolIDTimeout;
    private SSHTimer                 fTicklerTimeout;
    private String                   fRequestedService;
    private String                   fAuthenticationBanner;  // userauth_banner msg text
    private String                   fServerSoftware;        // server software portion of protocol id
    private Channels                 fChannels;
    /**
     * Packets that sendPacket held back because they cannot go out during key negotiation, kept in
     * send order and exposed through getQuarantinedPackets.
     */
    private List<APacket>            fQuarantinedPackets;
    /**
     * Both timestamps come from System.currentTimeMillis and start at 0, so until reset the
     * matching getTimeSince method returns roughly the current epoch time in milliseconds.
     */
    private long                     fLastKeyNegotiationTimeMS;
    private long                     fLastActivityTimeMS;
    private long                     fSquelchTimeMS;
    private long                     fBytesTransferredSinceLastKeyNegotiation;
    private CryptoContextNegotiation fCCNegotiation;

    /*-----------------------------------------------------------------------------------*/
    /*  Session state                                                                    */
    /*-----------------------------------------------------------------------------------*/
    public SSHSessionState(SSHProtocolEngine engine, SSHConfig config) {
        // Must be assigned first, because every following line that builds state reads fConfig.
        fConfig                  = config;
        // Each direction gets its own context, built from the same configured algorithm set.
        fSendingContext          = new SSHEncryptionContext(fConfig.getAlgorithms());
        fReceivingContext        = new SSHEncryptionContext(fConfig.getAlgorithms());
        fEngine                  = engine;
        fLogger                  = new DeferrableLogger(this);
        fChannels                = new Channels();

        fWriteQueue              = new ConcurrentLinkedQueue<WriteMsg>();
        // Read once here; a later setConfig does not change this value or the two encryption
        // contexts built above.
        fMaxPacketSize           = fConfig.getInt("packet_size.max");

        // Only a warning: a value below the minimum is still kept and returned by
        // getMaxPacketSize.
        if (fMaxPacketSize < SSHConfig.MIN_MAX_PACKET_SIZE)
            fLogger.warn(String.format("Configured packet_size.max value, %d, is below rfc minimum of %d", fMaxPacketSize, SSHConfig.MIN_MAX_PACKET_SIZE));

        fQuarantinedPackets      = Lists.newArrayList();
        fCCNegotiation           = new CryptoContextNegotiation();

        // Starts the read buffer as an empty array rather than null.
        clearBuffer();
    }

    /**
     * Always returns false and changes no state.
     */
    public boolean setSelectedAlgorithms() {
        return false;
    }

    public boolean haveSession() {
        // Returns false once the session has been garbage collected, since only a weak reference
        // is held.
        return fSession.get() != null;
    }

    public void setSession(SSHSession session) {
        // Held weakly so the session can still be garbage collected.
        fSession = new WeakReference<SSHSession>(session);
    }

    public KeyExchangeAlgo getKeyExchangeAlgorithm() {
        return fKeyExchangeAlgorithm;
    }

    public void setKeyExchangeAlgorithm(KeyExchangeAlgo algo) {
        fKeyExchangeAlgorithm = algo;
    }

    public SignatureAlgo getSigningAlgorithm() {
        return fSigningAlgorithm;
    }

    public void setSigningAlgorithm(SignatureAlgo algo) {
        fSigningAlgorithm = algo;
    }

    public SSHConfig getConfiguration() {
        return fConfig;
    }

    public SocketChannel getChannel() {
        return fChannel;
    }

    public byte[] getReadBuffer() {
        return fReadBuffer;
    }

    public void setReadBuffer(byte[] b) {
        fReadBuffer = b;
    }

    public void clearBuffer() {
        // Replaces the array instead of zeroing it, so a caller still holding the old array keeps
        // its contents.
        fReadBuffer = new byte[0];
    }

    public SelectionKey getKey() {
        return fKey;
    }

    public DeferrableLogger getLogger() {
        return fLogger;
    }

    public InetSocketAddress getSocketAddress() {
        return fSocketAddress;
    }

    public void setSocketAddress(InetSocketAddress socketAddress) {
        fSocketAddress = socketAddress;
    }

    public SSHCredential getCredential() {
        return fCredential;
    }

    public void setCredential(SSHCredential credential) {
        fCredential = credential;
    }
    
    public int getSessionNumber() {
        return fSessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        fSessionNumber = sessionNumber;
    }

    public boolean isMessageFrames() {
        return fMessageFrames;
    }

    public void setMessageFrames(boolean messageFrames) {
        fMessageFrames = messageFrames;
    }
    
    public String getMajorVersion() {
        return fMajorVersion;
    }

    public void setMajorVersion(String majorVersion) {
        fMajorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return fMinorVersion;
    }

    public void setMinorVersion(String minorVersion) {
        fMinorVersion = minorVersion;
    }

    public String getServerSoftware() {
        return fServerSoftware;
    }

    public void setServerSoftware(String serverSoftware) {
        fServerSoftware = serverSoftware;
    }

    public boolean isVersion2() {
        return fIsVersion2;
    }

    public void setIsVersion2(boolean isVersion2) {
        fIsVersion2 = isVersion2;
    }

    public SSHEncryptionContext getSendingContext() {
        return fSendingContext;
    }

    public void setSendingContext(SSHEncryptionContext sendingContext) {
        fSendingContext = sendingContext;
    }

    public SSHEncryptionContext getReceivingContext() {
        return fReceivingContext;
    }

    public void setReceivingContext(SSHEncryptionContext receivingContext) {
        fReceivingContext = receivingContext;
    }
      
    public void setChannel(SocketChannel channel) {
        fChannel = channel;
    }

    public void setKey(SelectionKey key) {
        fKey = key;
    }
    
    /**
     * Replaces the config; getAlgorithms and getAuthMethods read the new one on their next call.
     */
    public void setConfig(SSHConfig config) {
        fConfig = config;
    }

    public Algorithms getAlgorithms() {
        return fConfig.getAlgorithms();
    }

    public SSHPendingEncryptionContext getPendingSendingContext() {
        return fPendingSendingContext;
    }

    public void setPendingSendingContext(SSHPendingEncryptionContext pendingSendingContext) {
        fPendingSendingContext = pendingSendingContext;
    }

    public SSHPendingEncryptionContext getPendingReceivingContext() {
        return fPendingReceivingContext;
    }

    public void setPendingReceivingContext(SSHPendingEncryptionContext pendingReceivingContext) {
        fPendingReceivingContext = pendingReceivingContext;
    }

    public byte[] getHostKey() {
        return fHostKey;
    }

    public void setHostKey(byte[] hostKey) {
        fHostKey = hostKey;
    }

    public byte[] getSessionIdentifier() {
        return fSessionIdentifier;
    }

    public void setSessionIdentifier(byte[] sessionIdentifier) {
        fSessionIdentifier = sessionIdentifier;
    }

    public byte[] getFirstBlock() {
        return fFirstBlock;
    }

    public void setFirstBlock(byte[] firstBlock) {
        fFirstBlock = firstBlock;
    }

    public SSHProtocolEngine getEngine() {
        return fEngine;
    }

    public boolean isAuthenticated() {
        return fAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        fAuthenticated = authenticated;
    }

    public SSHExpectedMsgs getExpected() {
        return fExpected;
    }

    public boolean isConnectedTCP() {
        return fConnectedTCP;
    }

    public void setConnectedTCP(boolean connectedTCP) {
        fConnectedTCP = connectedTCP;
    }

    public boolean isShutdown() {
        return fShutdown;
    }

    public void setShutdown(boolean shutdown) {
        fShutdown = shutdown;
    }

    public boolean isError() {
        return fError;
    }

    public void setError(boolean error) {
        fError = error;
    }

    public SSHTimer getTCPConnectionTimeout() {
        return fTCPConnectionTimeout;
    }

    public void setTCPConnectionTimeout(SSHTimer tCPConnectionTimeout) {
        fTCPConnectionTimeout = tCPConnectionTimeout;
    }

    public SSHTimer getProtocolIDTimeout() {
        return fProtocolIDTimeout;
    }

    public void setProtocolIDTimeout(SSHTimer protocolIDTimeout) {
        fProtocolIDTimeout = protocolIDTimeout;
    }

    public SSHTimer getTicklerTimeout() {
        return fTicklerTimeout;
    }

    public void setTicklerTimeout(SSHTimer ticklerTimeout) {
        fTicklerTimeout = ticklerTimeout;
    }

    public boolean isKeysExchanged() {
        return fKeysExchanged;
    }

    public void setKeysExchanged(boolean keysExchanged) {
        fKeysExchanged = keysExchanged;
    }

    public String getRequestedService() {
        return fRequestedService;
    }

    public void setRequestedService(String requestedService) {
        fRequestedService = requestedService;
    }

    public String getAuthenticationBanner() {
        return fAuthenticationBanner;
    }

    public void setAuthenticationBanner(String authenticationBanner) {
        fAuthenticationBanner = authenticationBanner;
    }

    public AuthMethods getAuthMethods() {
        return fConfig.getAuthMethods();
    }

    /**
     * Job messages go only to their job and are neither queued nor shown to the channels; all
     * other messages are queued first and then passed to the channels.
     */
    public void post(APIMsg msg) {
        if(msg instanceof APIJobMsg) {
            APIJobMsg jobMsg = (APIJobMsg)msg;
            jobMsg.getJob().post(jobMsg);
        }
        else {
            // Throws IllegalStateException when the queue already holds MAX_MSG_QUEUE_SIZE
            // messages, in which case the channels are not told about the message either.
            fMsgQueue.add(msg);
            fChannels.onSessionMsg(msg);
        }
    }

    /**
     * Encodes the packet, queues it for writing and advances the sending sequence number; a packet
     * held back in quarantine is not queued and uses no sequence number. For example, with the
     * number at 5, a quarantined packet leaves it at 5, and the next packet that is queued is
     * logged as 5 and moves it to 6.
     */
    public void sendPacket(AMsg msg, APacket packet) {
        /*
         * Initiating or doing key negotiation causes certain packets to be quarantined until after key negotiation...
         */
        if (isNegotiatingKeys() && !packet.canSendDuringKeyNegotiation()) {
            msg.debug("Quarantining packet: ", packet);
            fQuarantinedPackets.add(packet);
            return;
        }

        // The KEXINIT itself still goes out, but from here on packets that cannot be sent during
        // key negotiation are quarantined until the flag is cleared.
        if (packet instanceof KEXINIT) {
            setNegotiatingKeys(true);
            msg.debug("Starting key negotiation, quarantining certain packets");
        }

        // The buffer is obtained before the sequence number is incremented at the end of this
        // method.
        ByteBuffer buffer = packet.getPacket(msg);
        WriteMsg wm;

        // For channel data, the channel number and payload length travel with the bytes so
        // whatever drains the queue can tell which channel the write belongs to and how many data
        // bytes it carries.
        if (packet instanceof CHANNEL_DATA) {
            CHANNEL_DATA cdp = (CHANNEL_DATA)packet;
            long chan = cdp.getChannel().getClientState().getChannelNumber();
            int  len  = cdp.getData().length;
            wm = new WriteMsg(buffer, chan, len); 
        } else {
            wm = new WriteMsg(buffer);
        }

        // The message is queued before write interest is turned on, so it is already present when
        // the key next reports writable; if the key is null or invalid, the interest call does
        // nothing and the message just stays queued.
        fWriteQueue.offer(wm);
        setWritableInterest();

        // Logs the sequence number before the increment below, so it shows the number this packet
        // was sent with.
        msg.debug("Sending packet ", getSendingContext().getPacketSequenceNumber(), "; ", buffer.limit(), " bytes: ", packet);
        fSendingContext.incrementPacketSequenceNumber();
    }

    public SSHStatus getStatus() {
        return fStatus;
    }

    public void setStatus(SSHStatus status) {
        fStatus = status;
    }

    public String getStatusDescription() {
        return fStatusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        fStatusDescription = statusDescription;
    }

    public BlockingQueue<APIMsg> getMsgQueue() {
        return fMsgQueue;
    }

    public Channels getChannels() {
        return fChannels;
    }

    public void setChannels(Channels channels) {
        fChannels = channels;
    }

    public ConcurrentLinkedQueue<WriteMsg> getWriteQueue() {
        return fWriteQueue;
    }

    public int getMaxPacketSize() {
        return fMaxPacketSize;
    }

    public boolean isNegotiatingKeys() {
        return fNegotiatingKeys;
    }

    public void setNegotiatingKeys(boolean negotiatingKeys) {
        fNegotiatingKeys = negotiatingKeys;
    }

    public List<APacket> getQuarantinedPackets() {
        return fQuarantinedPackets;
    }

    public long getTimeSinceLastKeyNegotiationMS() {
        return System.currentTimeMillis() - fLastKeyNegotiationTimeMS;
    }

    public void resetTimeSinceLastActivity() {
        fLastActivityTimeMS = System.currentTimeMillis();
    }

    public long getTimeSinceLastActivityMS() {
        return System.currentTimeMillis() - fLastActivityTimeMS;
    }

    public void resetTimeSinceLastKeyNegotiation() {
        fLastKeyNegotiationTimeMS = System.currentTimeMillis();
    }

    public long getBytesTransferredSinceLastKeyNegotiation() {
        return fBytesTransferredSinceLastKeyNegotiation;
    }

    public void updateBytesTransferredSinceLastKeyNegotiation(long newBytes) {
        // Accumulates across calls until resetBytesTransferredSinceLastKeyNegotiation sets it back
        // to 0.
        fBytesTransferredSinceLastKeyNegotiation += newBytes;
    }

    public void resetBytesTransferredSinceLastKeyNegotiation() {
        fBytesTransferredSinceLastKeyNegotiation = 0;
    }

    public void setSquelchTimeMS(long squelchTimeMS) {
        fSquelchTimeMS = squelchTimeMS;
    }

    public long getSquelchTimeMS() {
        return fSquelchTimeMS;
    }
    
    public boolean withinPctRandom(int pct) {
        // nextInt(100) yields 0 to 99, so pct 0 never returns true, pct 100 or more always does,
        // and pct 25 returns true for draws 0 to 24, about one call in four.
        return SecureRandomGenerator.nextInt(100) < pct;
    }

    public void clientInitiate(AMsg msg) {
        // This and the next two methods only forward to the shared CryptoContextNegotiation
        // instance.
        fCCNegotiation.clientInitiate(msg);
    }

    public void onServerKEXINIT(AMsg msg) {
        fCCNegotiation.onServerKEXINIT(msg);
    }

    public void onSentNEWKEYS() {
        fCCNegotiation.onSentNEWKEYS();
    }

    public SSHErrorInjector getErrorInjector() {
        return fErrorInjector;
    }

    public void setErrorInjector(SSHErrorInjector errorInjector) {
        fErrorInjector = errorInjector;
    }

    /*-----------------------------------------------------------------------------------*/
    /*  SelectionKey interest routines                                                   */
    /*-----------------------------------------------------------------------------------*/
    private void setInterest(int interest) {
        // Does nothing without a key; locking on the key keeps two threads from each reading
        // interestOps and writing back a value that loses the other's bit, and the isValid check
        // avoids the CancelledKeyException that interestOps throws on a cancelled key.
        if (fKey != null) {
            synchronized (fKey) {
                if (fKey.isValid())
                    fKey.interestOps(fKey.interestOps() | interest);
            }
        }
    }

    public void setConnectableInterest() {
        setInterest(SelectionKey.OP_CONNECT);
    }

    public void setReadableInterest() {
        setInterest(SelectionKey.OP_READ);
    }

    public void setWritableInterest() {
        setInterest(SelectionKey.OP_WRITE);
    }

    /**
     * Clears only the given bits with & ~interest, leaving any other interest bits as they were.
     */
    private void resetInterest(int interest) {
        if (fKey != null) {
            synchronized (fKey) {
                if (fKey.isValid())
                    fKey.interestOps(fKey.interestOps() & ~interest);
            }
        }
    }

    public void resetAllInterest() {
        // Clears connect, read and write interest in one update under a single lock.
        resetInterest(SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    public void resetConnectableInterest() {
        resetInterest(SelectionKey.OP_CONNECT);
    }

    public void resetReadableInterest() {
        resetInterest(SelectionKey.OP_READ);
    }

    public void resetWritableInterest() {
        resetInterest(SelectionKey.OP_WRITE);
    }

    /**
     * Reports the key's ready set from the last selection; returns false with no key or a
     * cancelled key, whose ready-set checks would otherwise throw CancelledKeyException.
     */
    public boolean isConnectable() {
        if (fKey == null)
            return false;

        synchronized (fKey) {
            return fKey.isValid() && fKey.isConnectable();
        }
    }

    public boolean isWritable() {
        if (fKey == null)
            return false;

        synchronized (fKey) {
            return fKey.isValid() && fKey.isWritable();
        }
    }

    public boolean isReadable() {
        if (fKey == null)
            return false;

        synchronized (fKey) {
            return fKey.isValid() && fKey.isReadable();
        }
    }
}
