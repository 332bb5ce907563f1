package com.draritra.ssh.packets;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.CipherAlgo;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.util.SecureRandomGenerator;

import java.nio.ByteBuffer;

/**
 * The base SSH packet; all other SSH protocol packets extend this.
 */
public abstract class APacket {
  protected static final int INT_SIZE = 4;
  /**
   * When true, any bytes left after decode make the packet invalid. While false, trailing bytes
   * are ignored.
   */
  protected static boolean CHECK_BUFFER_UNDERRUN = false;
  protected ESSHPacketType fType;
  protected boolean fValid;

  /**
   * Constructor for when a message is to be sent.
   *
   * @param type The packet type to be sent
   */
  protected APacket(ESSHPacketType type) {
    fType = type;
    fValid = true;
  }

  /**
   * Constructor for received packets.
   *
   * @param buffer The packet data, starting with the packet type byte
   * @param type The expected packet type
   */
  protected APacket(ByteBuffer buffer, ESSHPacketType type) {
    decodeBuffer(buffer, type);
  }

  /**
   * No-argument constructor for subclasses.
   */
  protected APacket() {}

  /**
   * If decode fails or throws, fValid keeps its prior value, which is false for a newly received
   * packet.
   */
  protected void decodeBuffer(ByteBuffer buffer, ESSHPacketType type) {
    try {
      fType = type;
      // Skips the leading type code byte. It is not compared with type, which comes from the
      // caller.
      buffer.get();

      fValid = decode(buffer) && (!CHECK_BUFFER_UNDERRUN || !buffer.hasRemaining());
    } catch (Throwable t) {} // Invalid if we hit any exception.
  }

  protected abstract ByteBuffer encode();

  protected abstract boolean decode(ByteBuffer buffer);

  /**
   * Returns a buffer positioned just after the type byte, with exactly encodedLength bytes left
   * for the subclass to fill before flipping.
   */
  protected ByteBuffer encode(int encodedLength) {
    ByteBuffer result = ByteBuffer.allocate(1 + encodedLength);
    result.put((byte) fType.getCode());
    return result;
  }

  /**
   * Converts a message into a series of bytes to be sent in the SSH protocol. Applies compression,
   * padding and encryption, and appends the MAC bytes.
   *
   * @param msg The message to use to create the packet
   * @return The buffer with the completed packet data and message authentication code
   */
  public ByteBuffer getPacket(AMsg msg) {
    SSHSessionState state = msg.getState();

    // Get the encoded message packet
    ByteBuffer payload = encode();
    // Logged before compression, so the log shows the plain encoded message.
    msg.debug("Sending packet (before compression or encryption):\n  ", msg.removePassword(payload));

    // Compress the message if necessary
    payload = compress(msg, payload, state);

    // Add the padding and packet length bytes
    payload = padAndPrepend(payload, state);

    // Get the message authentication code
    byte[] mac = getMac(payload, state);

    // Encrypt the message
    ByteBuffer packet = encrypt(payload, state);

    // The mac is computed over the unencrypted packet and appended after encryption.
    packet.put(mac);
    packet.flip();

    return packet;
  }

  /**
   * Encrypts the payload with the cipher from the state
   *
   * @param payload The data to encrypt
   * @param state The session state
   * @return The encrypted payload, with room left for the mac
   */
  private ByteBuffer encrypt(ByteBuffer payload, SSHSessionState state) {
    SSHEncryptionContext sc = state.getSendingContext();
    CipherAlgo ca = sc.getCipher();
    int macSize = sc.getMAC().getBlockBytes();

    // The extra macSize bytes leave room for the MAC. The buffer is returned unflipped, positioned
    // after the ciphertext, so getPacket can append the MAC and then flip.
    ByteBuffer result = ByteBuffer.allocate(payload.limit() + macSize);

    if (state.getSendingContext().getCipher().isNone()) {
      // Don't need to encrypt if the cipher is "none"
      result.put(payload);
    } else {
      byte[] bi = new byte[payload.remaining()];
      payload.get(bi);

      // Raw encryption
      byte[] bo = ca.getSendingCipher().update(bi);

      result.put(bo);
    }

    return result;
  }

  /**
   * Wraps the payload in the packet header desired by the SSH protocol specifications.  Adds the minimal
   * random padding (at least 4 bytes) needed to fill up to the block size.
   *
   * @param payload The encoded message to wrap
   * @param state The session state
   * @return The completed binary packet
   */
  private ByteBuffer padAndPrepend(ByteBuffer payload, SSHSessionState state) {
    ByteBuffer buffer = payload;
    // Never below 8, so a cipher with no blocks or small blocks still pads to a multiple of 8.
    int blockSize = Math.max(8, state.getSendingContext().getCipher().getBlockBytes());

    // Size before padding is packet_length integer + padding_length byte + payload
    int baseSize = 1 + INT_SIZE + buffer.limit();

    // Calculate minimal padding size
    int remainder = (baseSize + INT_SIZE) % blockSize; // remainder of (size with the minimum padding)
    // Example with block size 8 and a 10-byte payload: baseSize 15, remainder (15+4)%8 = 3,
    // padding 4+5 = 9, total 24 bytes. Padding always falls between 4 and blockSize+3.
    int paddingSize = INT_SIZE + (remainder == 0 ? 0 : blockSize - remainder); // Add block size (blocksize - remainder); add INT_SIZE because we need 4 bytes to start

    int paddedSize = baseSize + paddingSize;
    buffer = ByteBuffer.allocate(paddedSize);

    // packet_length excludes the packet_length integer itself
    buffer.putInt(paddedSize - INT_SIZE);

    // Padding length is just 1 byte (i.e. paddingSize < 256).
    buffer.put((byte) paddingSize);

    buffer.put(payload);
    for (int i = 0; i < paddingSize; i++) {
      // Only the low byte of each random int is kept.
      buffer.put((byte) SecureRandomGenerator.nextInt());
    }

    buffer.flip();

    return buffer;
  }

  private ByteBuffer compress(AMsg msg, ByteBuffer payload, SSHSessionState state) {
    if (state.getSendingContext().getCompression().isNone()) {
      return payload;
    }
    return state.getSendingContext().getCompression().compress(msg, payload);
  }

  private byte[] getMac(ByteBuffer payload, SSHSessionState state) {
    if (state.getSendingContext().getMAC().isNone()) {
      // An empty MAC makes the later put in getPacket add nothing to the packet.
      return new byte[0];
    }
    return state.getSendingContext().getMAC().getSendingMAC(state.getSendingContext().getPacketSequenceNumber(), payload);
  }

  /**
   * Hex-encodes each byte as two lowercase digits, and null or empty gives "". Example: byte 0xA5
   * (-91) shifts to -6 and masks to 10, giving "a5".
   */
  protected String toString(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(Character.forDigit(b >> 4 & 0xF, 16)); // & because byte is signed
      sb.append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }

  public ESSHPacketType getType() {
    return fType;
  }

  public boolean canSendDuringKeyNegotiation() {
    // Only transport-layer messages (codes up to 49) other than KEXINIT may be sent during key negotiation
    return fType.getCode() <= 49 && fType != ESSHPacketType.KEXINIT;
  }

  public boolean isValid() {
    return fValid;
  }
}
