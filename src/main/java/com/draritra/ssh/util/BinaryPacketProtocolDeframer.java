package com.draritra.ssh.util;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.algos.CipherAlgo;
import com.draritra.ssh.algos.MACAlgo;
import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.msgs.AMsg;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Deframe a binary packet, used in SSH transport layer
 */
public class BinaryPacketProtocolDeframer
{

	/** [output] The deframed packet */
	private ByteBuffer fDeframedPacket;

	/** @see #getNextPosition() */
	private int fNextPosition;

	/** The packet, without MAC */
	private byte[] fDecryptedPacket;

	/** The raw packet */
	private byte[] fRawPacket;

	/** @see #getFirstBlock() */
	private byte[] fFirstBlock;

	/** The received MAC */
	private byte[] fMACRead;

	/**
	 * Deframe a packet, starting at off and fully within buf.available.
	 * Update {@link #fDeframedPacket} if successful.
	 * @param msg message
	 * @param buf the packet to be deframed
	 * @param off the offset into buf to start interpreting at
	 * @param crypto crypto
	 * @param deb first block, used to deterimine payload length
	 * @return true if deframing was successful, false if payload is not complete
	 */
	public boolean deframe(AMsg msg,ByteBuffer buf,int off,SSHEncryptionContext crypto,byte[] deb)
	{
		// *** Is buf.available large enough to potentially hold minimum
		// *** length packet and MAC?
		if( (buf.position() - off ) < Packets.smallestPossiblePacket(crypto) ) { return false; }

		// *** Does the available data represent a complete frame?
		Integer packetLength = decryptLength(buf,off,crypto,deb);
		if( packetLength == null ) { return false; }

		// *** Read a length, excluding 4-byte length (packetLength) value, but including MAC
		int rawLength = packetLength.intValue() + 4 + crypto.getMAC().getBlockBytes();

		// *** if rawLength is outside bounds of feasibility, bad packet...
		if( rawLength < Packets.smallestPossiblePacket(crypto) ||
		    rawLength > Packets.maxPossiblePacket(msg) )
		{
			msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE,"Corrupt packet received, claims impossible length of "+rawLength+" bytes");
			return false;
		}

		// *** If rawLength bytes are not yet available, return false...
		if( (buf.position() - off ) < rawLength ) { return false; }

		fRawPacket = new byte[rawLength];
		int savedPosition = buf.position();
		buf.position(off);
		buf.get(fRawPacket);
		buf.position(savedPosition);
		fNextPosition = off + rawLength;

		// *** Prepare the deframe, and return its complete status...
		return prepareFrame(msg,crypto);
	}

	/**
	 * Extract relevant data, and update relevant flyweight objects, with the data from the current deframe.
	 * @param msg message
	 * @param crypto the SSH context
	 * @return true on success, false if an error occurs (such as a failed MAC validation)
	 */
	private boolean prepareFrame(AMsg msg,SSHEncryptionContext crypto)
	{
		decryptPayload(crypto);
		if( !verifyMAC(msg,crypto) ) {
			msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE,"Corrupt packet received");
			return false;
		}
		fDeframedPacket = decompress(msg,crypto);
		return true;
	}

	/**
	 * Decrypt packet length, and store the first block of the decrypted payload
	 * @param buf packet array
	 * @param off offset of the start of the packet in buf
	 * @param crypto the SSH context
	 * @param deb previously-stored first block, initially <code>null</code>
	 * @return the decrypted packet length, minus length and MAC bytes
	 */
	private Integer decryptLength(ByteBuffer buf,int off,SSHEncryptionContext crypto,byte[] deb)
	{
		fFirstBlock = deb;

		CipherAlgo ca = crypto.getCipher();

		// *** Check buf.available is big enough to get decrypted packet length from...
		// *** Account for off while extracting length...
		int remaining = buf.limit() - off;
		if( remaining < ca.getBlockBytes() ) {
			return null;
		}

		if( ca.isNone() ) {

			return buf.getInt(off);

		} else {
			if( fFirstBlock == null ) {

				byte[] eb = new byte[ ca.getBlockBytes() ];
				int savedPosition = buf.position();
				buf.position(off);
				buf.get(eb);
				buf.position(savedPosition);

				fFirstBlock = ca.getReceivingCipher().update(eb);
			}

			ByteBuffer fb = ByteBuffer.wrap(fFirstBlock);
			return fb.getInt();
		}

	}

	private void decryptPayload(SSHEncryptionContext crypto)
	{
		CipherAlgo ca = crypto.getCipher();
		int macBytes = crypto.getMAC().getBlockBytes();
		fMACRead = new byte[macBytes];
		System.arraycopy(fRawPacket,fRawPacket.length - macBytes,fMACRead,0,macBytes);

		fDecryptedPacket = new byte[ fRawPacket.length - macBytes ];

		if( ca.isNone() ) {
			System.arraycopy(fRawPacket,0,fDecryptedPacket,0,fRawPacket.length - macBytes);
		} else {
			System.arraycopy(fFirstBlock,0,fDecryptedPacket,0,fFirstBlock.length);
			if( fDecryptedPacket.length > fFirstBlock.length ) {

				byte[] rest = ca.getReceivingCipher().update(fRawPacket,ca.getBlockBytes(),fRawPacket.length - (ca.getBlockBytes() + macBytes));

				System.arraycopy(rest,0,fDecryptedPacket,ca.getBlockBytes(),rest.length);
			}
		}
	}

	/**
	 * Check the MAC for validity
	 * @param msg message
	 * @param crypto the SSH context
	 * @return true if it matches, false if it does not
	 */
	private boolean verifyMAC(AMsg msg,SSHEncryptionContext crypto)
	{
		if( crypto.getMAC().isNone() ) { return true; }

		if( msg.isInjectedError(InjectedSSHError.READ_CORRUPT_PACKET) ) {
			// *** Flip a bit, invalidating the MAC.
			fDecryptedPacket[7] ^= 0x40;
		}

		MACAlgo ma = crypto.getMAC();
		ByteBuffer buf = ByteBuffer.wrap(fDecryptedPacket);

		byte[] mac = ma.getReceivingMAC(crypto.getPacketSequenceNumber(),buf);
		return Arrays.equals(mac,fMACRead);
	}

	private ByteBuffer decompress(AMsg msg,SSHEncryptionContext crypto)
	{
		int paddingLen = fDecryptedPacket[4] & 0xff;
		int packetLen = fDecryptedPacket.length - ( 5 + paddingLen );

		if( crypto.getCompression().isNone() ) {

			ByteBuffer result = ByteBuffer.allocate(packetLen);
			result.put(fDecryptedPacket,5,packetLen);
			result.flip();
			return result;

		} else {

			return crypto.getCompression().decompress(msg,fDecryptedPacket,5,packetLen);

		}
	}

	/**
	 * Return the first block of the packet body as an array of bytes
	 * @return the first block of the packet body
	 */
	public byte[] getFirstBlock()
	{
		return fFirstBlock;
	}

	/**
	 * Get thr deframed message
	 * @return the deframed message, or null if an error was encountered
	 */
	public ByteBuffer getDeframedPacket()
	{
		return fDeframedPacket;
	}

	/**
	 * In case of multiple packets in the same buffer, this method returns the position of start of the next packet,
	 * i.e. the packet's start offset plus its complete length.
	 * @return next position
	 */
	public int getNextPosition()
	{
		return fNextPosition;
	}
}
