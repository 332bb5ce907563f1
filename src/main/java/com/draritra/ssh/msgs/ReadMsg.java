package com.draritra.ssh.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.util.BinaryPacketProtocolDeframer;
import com.draritra.ssh.util.IDDeframer;

import java.nio.ByteBuffer;

/**
 * Processes the read of the socket stream.
 * <p>
 * The protocol version exchange does not use frames; after it, binary packets are deframed. Data that does not yet
 * form a complete packet is kept, together with the first block, for the next read.
 * 
 */
public class ReadMsg extends AMsg {
    public ReadMsg(SSHSessionState ss, ByteBuffer bb) {
        super(ss, bb);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draritra.ssh.msgs.AMsg#process()
     */
    public void process() {
        fSS.resetTimeSinceLastActivity();

        // Counts raw bytes of this read, before deframing, toward the bytes since the last key
        // negotiation.
        fSS.updateBytesTransferredSinceLastKeyNegotiation(fBuffer.limit());

        final ReadState ourState = new ReadState();
        ourState.firstBlock = fSS.getFirstBlock();

        // Target read buffer is this buffer plus any leftovers
        byte[] leftovers = fSS.getReadBuffer();
        // Example: 10 leftover bytes and 50 new bytes give a 60-byte buffer. New data follows the
        // leftovers, so byte order is kept.
        ByteBuffer rb = ByteBuffer.allocate(leftovers.length + fBuffer.remaining());
        // Deal with any leftovers from last read cycle
        rb.put(leftovers);
        rb.put(fBuffer);

        // rb is never flipped: position() is the count of buffered bytes, and ourState.pos is the
        // read offset within them.
        while (!ourState.done && (rb.position() > 0)) {
            // The message-frames flag can change inside this loop, so bytes after the version line
            // are deframed as packets in the same pass.
            if (!fSS.isMessageFrames()) {
                deframeProtocolVersionID(ourState, rb);
            } else {
                deframeBinaryPacket(ourState, rb);
            }

            // Stop once all buffered data has been consumed
            if (ourState.pos >= rb.position()) {
                ourState.done = true;
            }
        }

        // Clear out so we can read again
        if (ourState.pos >= rb.position()) {
            // Everything was consumed, so leftovers and the saved first block are dropped.
            fSS.clearBuffer();
            fSS.setFirstBlock(null);
        } else {
            // Remember for next time through
            rb.limit(rb.position());
            rb.position(ourState.pos);
            byte[] b = new byte[rb.remaining()];
            rb.get(b);
            fSS.setReadBuffer(b);
            fSS.setFirstBlock(ourState.firstBlock);
        }
    }

    protected void deframeBinaryPacket(ReadState ourState, ByteBuffer rb) {
        final BinaryPacketProtocolDeframer defr = new BinaryPacketProtocolDeframer();
        if (!defr.deframe(this, rb, ourState.pos, fSS.getReceivingContext(), ourState.firstBlock)) {
            ourState.done = true;
            // An incomplete packet keeps the deframer's first block so the next read resumes with
            // it.
            ourState.firstBlock = defr.getFirstBlock();
            return;
        }
        final ByteBuffer deframeBuffer = defr.getDeframedPacket();
        // Set up its own buffer and transfer data over. We MUST prevent
        // users of the framer from constructively aliasing this buffer with
        // the incoming read buffer
        ByteBuffer bb = ByteBuffer.allocate(deframeBuffer.remaining());
        bb.put(deframeBuffer);
        bb.flip();

        /*
         * Note: with very short packets the remaining data may be 0. getNextPosition gives the position of the next
         * packet in the read buffer.
         */
        debug("Received frame:\n  ", removePassword(bb));
        // Advance even for empty packets so the loop moves on.
        ourState.pos = defr.getNextPosition();
        ourState.firstBlock = null; // no longer valid as we've loaded it up

        // The sequence number grows for every deframed packet, including empty and unexpected
        // ones.
        fSS.getReceivingContext().incrementPacketSequenceNumber();

        // Is there a packet? Unexpected messages are thrown away
        if (bb.remaining() > 0) {
            // The first byte is the packet type. It is read without moving the position, so the
            // message gets the whole packet.
            final AMsg msg = fSS.getExpected().received(bb.get(bb.position()), bb);
            if (fSS.getExpected().check(msg)) {
                msg.process();
            }
        }
    }

    protected void deframeProtocolVersionID(ReadState ourState, ByteBuffer rb) {
        final IDDeframer defr = new IDDeframer();
        int res = defr.deframe(rb, ourState.pos);
        if (res > 0) {
            ourState.pos = res;
            final ProtocolVersionIDMsg msg = new ProtocolVersionIDMsg(fSS, defr);
            if (fSS.getExpected().check(msg)) {
                msg.process();
            }
            // Switches to binary packets after the version line, even when the message was not
            // expected.
            fSS.setMessageFrames(true);
        } else {
            // Need more data
            ourState.done = true;
        }
    }

    /**
     * Structure to keep state through read calculations
     */
    private static class ReadState {
        /**
         * Offset in rb of the next unconsumed byte.
         */
        private int pos;

        private boolean done;

        /**
         * Carried between packets and reads; null once a packet is fully deframed.
         */
        private byte[] firstBlock;
    }

    /**
     * Describes the message with the number of bytes read
     * 
     * @see com.draritra.ssh.msgs.AMsg#toString()
     */
    public String toString() {
        return super.toString() + ", read " + fBuffer.limit() + " bytes";
    }
}
