/*
 * Parses the confirmation of a channel open request: four unsigned 32-bit values, the recipient
 * channel number, the sender's channel number, the initial window size and the maximum packet
 * size. Only a receiving constructor exists and encode returns null, so the class handles incoming
 * packets only.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_OPEN_CONFIRMATION packet.
 */
public class CHANNEL_OPEN_CONFIRMATION extends APacket {
  private Channel fChannel;
  private long fChannelNumber;
  private long fSenderChannelNumber;
  private long fInitialWindowSize;
  private long fMaxPacketSize;

  public CHANNEL_OPEN_CONFIRMATION(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_OPEN_CONFIRMATION);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    // All sixteen bytes are checked at once, so a short body yields an invalid packet with every
    // field left at zero.
    if (buffer.remaining() < 4 * INT_SIZE) {
      return false;
    }
    // Order matters: the first value is the recipient number, the second the sender's.
    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fSenderChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fInitialWindowSize = Bytes.decodeUnsignedInt(buffer);
    fMaxPacketSize = Bytes.decodeUnsignedInt(buffer);
    return true;
  }

  @Override
  public ByteBuffer encode() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_OPEN_CONFIRMATION(");
    sb.append(fChannelNumber);
    sb.append("): sender channel #: ");
    sb.append(fSenderChannelNumber);
    sb.append(", window size: ");
    sb.append(fInitialWindowSize);
    sb.append(", max packet size: ");
    sb.append(fMaxPacketSize);
    return sb.toString();
  }

  public Channel getChannel() {
    return fChannel;
  }

  public long getChannelNumber() {
    return fChannelNumber;
  }

  public long getInitialWindowSize() {
    return fInitialWindowSize;
  }

  public long getMaxPacketSize() {
    return fMaxPacketSize;
  }

  public long getSenderChannelNumber() {
    return fSenderChannelNumber;
  }
}
