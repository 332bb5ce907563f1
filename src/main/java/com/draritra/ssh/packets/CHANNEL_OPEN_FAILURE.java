/*
 * Builds and parses the rejection of a channel open request: recipient channel number, unsigned
 * 32-bit reason code, UTF-8 description and language tag. The sending constructor takes the code
 * and description from an EChannelOpenFailureReason, and decode and encode handle the fields in
 * the same order.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.EChannelOpenFailureReason;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_OPEN_FAILURE packet.
 */
public class CHANNEL_OPEN_FAILURE extends APacket {
  private long fChannelNumber;
  private long fReason;
  private String fDescription;
  private String fLanguageTag;

  /**
   * The number is used directly as the recipient number rather than read from a channel's state,
   * unlike the other sending constructors.
   */
  public CHANNEL_OPEN_FAILURE(long number, EChannelOpenFailureReason reason) {
    super(ESSHPacketType.CHANNEL_OPEN_FAILURE);
    fChannelNumber = number;
    fReason = reason.getCode();
    fDescription = reason.getDescription();
    // Set to empty rather than left null so that encode has a string to pass to getSSHUTF8Bytes.
    fLanguageTag = "";
  }

  public CHANNEL_OPEN_FAILURE(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_OPEN_FAILURE);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    // Only the two integers are length-checked up front; each string is checked by its decoder,
    // and a null from either makes decode return false.
    if (buffer.remaining() < INT_SIZE + INT_SIZE) {
      return false;
    }

    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fReason = Bytes.decodeUnsignedInt(buffer);
    fDescription = Bytes.decodeUTF8SSHString(buffer);
    fLanguageTag = Bytes.decodeUTF8SSHString(buffer);
    return fDescription != null && fLanguageTag != null;
  }

  @Override
  public ByteBuffer encode() {
    byte[] recChan = Bytes.getBytesForUnsignedInt(fChannelNumber);
    byte[] reason = Bytes.getBytesForUnsignedInt(fReason);
    byte[] descr = Bytes.getSSHUTF8Bytes(fDescription);
    byte[] lngTag = Bytes.getSSHUTF8Bytes(fLanguageTag);
    int len = recChan.length + reason.length + descr.length + lngTag.length;
    ByteBuffer buffer = encode(len);
    buffer.put(recChan);
    buffer.put(reason);
    buffer.put(descr);
    buffer.put(lngTag);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_OPEN_FAILURE(");
    sb.append(fChannelNumber);
    sb.append("): reason: ");
    sb.append(fReason);
    sb.append(", description: ");
    sb.append(fDescription);
    return sb.toString();
  }

  public long getChannelNumber() {
    return fChannelNumber;
  }

  public long getReason() {
    return fReason;
  }

  public String getDescription() {
    return fDescription;
  }

  public String getLanguageTag() {
    return fLanguageTag;
  }
}
