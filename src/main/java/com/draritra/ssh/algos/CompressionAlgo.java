package com.draritra.ssh.algos;

import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.compression.ZlibInputStream;
import com.draritra.ssh.compression.ZlibOutputStream;
import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.ByteBufferInputStream;
import com.draritra.ssh.util.ByteBufferOutputStream;
import com.draritra.ssh.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Provider;

/**
 * These are the algorithms that can be used to compress the SSH payloads.
 */
public class CompressionAlgo extends Algo
{


    /**
     * None of these buffers or streams are copied, so a copied algorithm must be initialized
     * again.
     */
    private ZlibOutputStream fSendingStream;
    private ByteBuffer fSendingBuffer;
    private ZlibInputStream fReceivingStream;
    private ByteBuffer fReceivingBuffer;
    private byte[] fReceivedBytes;

    /**
     * Construct the algorithm object with a provider.
     * 
     * @param sshTag identifier
     * @param order for preference ordering
     */
    public CompressionAlgo(String sshTag, int order, boolean supported, EAlgorithmStatus status,
            Provider provider)
    {
        super(sshTag, order, supported, status, provider);
    }

    /**
     * Copy the other algorithm object.
     */
    public CompressionAlgo(CompressionAlgo src)
    {
        super(src);
    }

    /**
     * zlib@openssh.com is zlib that starts only once the user is authenticated.
     * 
     * @return whether this algorithm waits for the authentication
     */
    public boolean isDelayed()
    {
        return "zlib@openssh.com".equals(fSSHTag);
    }

    /**
     * Initialize the receiving buffers for decompression. This must be called before a packet that
     * is expected to be compressed is received, and again after each key exchange, since the
     * compression context then starts afresh.
     * 
     * @param msg used to get the configuration
     */
    public void initReceiving(AMsg msg)
    {
        fReceivingStream = null;
        int maxFrameSize = msg.getConfiguration().getMaxFrameSize();
        // Both buffers hold at most one maximum frame. Leftover compressed bytes plus a new
        // payload must fit, or put() throws BufferOverflowException, which the IOException handler
        // does not catch.
        fReceivingBuffer = ByteBuffer.allocate(maxFrameSize);
        fReceivedBytes = new byte[maxFrameSize];
    }

    /**
     * Once the receiving context has been initialized, we may receive packets. Each packet received
     * has a number of compressed bytes that needs to be added to the buffer for decompression.
     * 
     * @param msg for state information
     * @param payload compressed data
     * @param offset into the payload for the start of the packet
     * @param length the length of the packet starting at the offset
     * @return a wrapped buffer
     */
    public ByteBuffer decompress(AMsg msg, byte[] payload, int offset, int length)
    {
        try
        {
            int bytesRead;
            // The new bytes are appended after any compressed bytes left from the previous packet,
            // then the buffer is flipped for reading.
            fReceivingBuffer.put(payload, offset, length);
            fReceivingBuffer.flip();
            // The stream is created on the first packet after initReceiving and reused until the
            // next, so decompression state carries over from packet to packet.
            if (fReceivingStream == null)
            {
                fReceivingStream = new ZlibInputStream(new ByteBufferInputStream(fReceivingBuffer), true);
            }
            bytesRead = fReceivingStream.read(fReceivedBytes);
            // If the first read yields 0 bytes, one more read is made and its count is used as is.
            if (bytesRead == 0)
            {
                bytesRead = fReceivingStream.read(fReceivedBytes);
            }
            // compact() keeps any unread compressed bytes for the next call and puts the buffer
            // back in write mode.
            fReceivingBuffer.compact();
            // The result wraps fReceivedBytes, which the next decompress overwrites, so it must be
            // used before the next packet.
            return ByteBuffer.wrap(fReceivedBytes, 0, bytesRead);
        }
        catch (IOException e)
        {
            // On failure this reports to msg and returns an empty buffer instead of throwing.
            msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Could not decompress packet", e);
            return ByteBuffer.allocate(0);
        }
    }

    /**
     * Initialize the sending stream. Nothing is done for the none algorithm.
     * 
     * @param msg to get configuration and create failure state.
     */
    public void initSending(AMsg msg)
    {
        if (isNone())
        {
            return;
        }

        try
        {
            // Sized like the receiving buffers, by the maximum frame, so that a full packet of
            // data that does not compress still fits.
            fSendingBuffer = ByteBuffer.allocate(msg.getConfiguration().getMaxFrameSize());
            fSendingStream = new ZlibOutputStream(new ByteBufferOutputStream(fSendingBuffer));
        }
        catch (IOException e)
        {
            msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Could not create sending compression context", e);
        }
    }

    /**
     * Compress the packet represented by the buffer. The none algorithm returns the buffer
     * unchanged.
     * 
     * @param msg used to report a failure
     * @param buffer the packet to compress
     * @return the compressed buffer
     */
    public ByteBuffer compress(AMsg msg, ByteBuffer buffer)
    {
        if (isNone())
        {
            return buffer;
        }

        try
        {
            // Each packet's compressed bytes start at position 0. The zlib stream itself keeps its
            // state across packets.
            fSendingBuffer.clear();
            fSendingStream.write(Bytes.getBytes(buffer));
            // flushPartial must run before flip so that this packet's compressed bytes are in
            // fSendingBuffer.
            fSendingStream.flushPartial();
            fSendingBuffer.flip();
            // The bytes are copied out because fSendingBuffer is cleared and reused on the next
            // call.
            ByteBuffer result = ByteBuffer.allocate(fSendingBuffer.limit());
            result.put(fSendingBuffer);
            result.flip();
            return result;
        }
        catch (IOException e)
        {
            msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Could not compress packet", e);
            return ByteBuffer.allocate(0);
        }
    }
}
