package com.draritra.ssh.util;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.msgs.AMsg;

public class Packets {
	/**
	 * The maximum packet size we can accept, based on the max packet size
	 * of the session state.
	 */
	public static int maxPossiblePacket(AMsg msg) {
		float maxDataComponentSize = msg.getState().getMaxPacketSize();
		// A 35,000-byte packet is the baseline, which covers 32,768-byte payloads
		// plus the packet frame fields; it scales up when the max packet size
		// exceeds 32,768 bytes.
		final float basePacketSize = SSHConfig.MIN_MAX_PACKET_SIZE;
		// Example: a max packet size of 65536 gives 35000 * 2 = 70000. Any size of 32768 or less
		// gives 35000.
		float maxFrameSize = (35000 * (Math.max(maxDataComponentSize, basePacketSize) / basePacketSize));
		return (int) Math.ceil(maxFrameSize);
	}

	/**
	 * The biggest payload we can send in a single packet.
	 * @param maxPacketSize largest acceptable packet size as returned by maxPossiblePacket.
	 * @param ec encryption context to use.
	 * @return Largest possible payload.
	 */
	public static int largestPossiblePayload(int maxPacketSize, SSHEncryptionContext ec) {
		// Example: 35000 with a 20-byte MAC and 16-byte blocks gives 34980, then 34976 after
		// rounding down to a block multiple, then 34967 after the two subtractions.
		int result = maxPacketSize;
		result -= getMACBytes(ec);
		// Now get a whole number of cipher block sizes.  Need to do this here
		// so that when we subtract off the packet length and pad length fields
		// we remain on a cipher block boundary.
		int cb = getCipherBytes(ec);
		result = cb * (result / cb);
		// Need to subtract off the packet length and pad length.  Remember, we
		// use the maxPacketSize to give ourselves a whole number of cipher blocks,
		// so the packet length and pad length come out of the maximum possible
		// payload, not the maximum possible packet size.
		result -= (4 + 1);
		result -= 4;
		return result;
	}

	/**
	 * Return the smallest possible packet size, which is a whole number of
	 * cipher blocks plus the mac bytes.
	 * @param ec encryption context to use.
	 * @return Smallest possible packet.
	 */
	public static int smallestPossiblePacket(SSHEncryptionContext ec) {
		// Minimum packet size: 4-byte packet size + 1-byte padding size + 5-byte payload.
		int tMin = 4 + 1 + 5;

		// Next need to make the packet a whole number of cipher blocks.  Make sure we
		// have a cipher block at least 8 bytes long so we remain on an 8-byte boundary.
		int cb = Math.max(8, getCipherBytes(ec));
		// Rounds 10 up to a block multiple: 16 for 8- or 16-byte blocks. Adding a 20-byte MAC
		// gives 36.
		int cbMin = cb * ((tMin + cb - 1) / cb);

		// Next tack on the mac bytes.  Remember, we don't pad out to a cipher boundary
		// so _don't_ use a mac boundary, just the number of bytes that come out of the hash model.
		cbMin += getMACBytes(ec);

		return cbMin;
	}

	/**
	 * Number of bytes in a single block of MAC.  Needed to compute packet sizes.
	 * @param ec encryption context to use.
	 * @return the MAC block size in bytes.
	 */
	public static int getMACBytes(SSHEncryptionContext ec) {
		return ec.getMAC().getBlockBytes();
	}

	/**
	 * Number of bytes in a single cipher block.  Needed to compute packet sizes
	 * (everything is processed in a cipher block).
	 * @param ec encryption context to use.
	 * @return the cipher block size in bytes.
	 */
	public static int getCipherBytes(SSHEncryptionContext ec) {
		return ec.getCipher().getBlockBytes();
	}
}
