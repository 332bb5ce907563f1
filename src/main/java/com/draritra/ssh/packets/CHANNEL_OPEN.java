/*
 * Builds and parses the channel open request: channel type string, sender channel number, initial
 * window size, maximum packet size, then type-specific bytes. Outgoing packets copy the type and
 * numbers from the channel and its client state at construction, so encode uses those values as
 * they were then. Incoming packets go through decode, which leaves fChannel null.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_OPEN packet.
 */
public class CHANNEL_OPEN extends APacket {
  private Channel fChannel;
  private String fChannelType;
  private long fChannelNumber;
  private long fInitialWindowSize;
  private long fMaxPacketSize;
  private byte[] fTypeSpecificData;

  public CHANNEL_OPEN(Channel channel) {
    super(ESSHPacketType.CHANNEL_OPEN);

    fChannel = channel;
    fChannelType = fChannel.getChannelType();
    fChannelNumber = fChannel.getClientState().getChannelNumber();
    fMaxPacketSize = fChannel.getClientState().getMaxPacketSize();
    fInitialWindowSize = (int) fChannel.getClientState().getWindow();
    fTypeSpecificData = fChannel.getTypeSpecificOpenData();
  }

  public CHANNEL_OPEN(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_OPEN);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    fChannelType = Bytes.decodeASCIISSHString(buffer);
    // The type string is read first because its length varies; only after it succeeds can the
    // twelve bytes for the three integers be checked.
    if (fChannelType == null || (buffer.remaining() < INT_SIZE + INT_SIZE + INT_SIZE)) {
      return false;
    }

    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fInitialWindowSize = Bytes.decodeUnsignedInt(buffer);
    fMaxPacketSize = Bytes.decodeUnsignedInt(buffer);
    // Whatever follows the three integers becomes the type-specific data with no length prefix, so
    // decode consumes the whole buffer, and an empty tail gives a zero-length array.
    fTypeSpecificData = new byte[buffer.remaining()];
    buffer.get(fTypeSpecificData);
    return true;
  }

  @Override
  public ByteBuffer encode() {
    byte[] chnType = Bytes.getSSHASCIIBytes(fChannelType);
    byte[] sndChan = Bytes.getBytesForUnsignedInt(fChannelNumber);
    byte[] initWin = Bytes.getBytesForUnsignedInt(fInitialWindowSize);
    byte[] maxPack = Bytes.getBytesForUnsignedInt(fMaxPacketSize);
    // encode mirrors that layout, writing the type-specific bytes raw at the end; for example an
    // 11-byte type encoding, three 4-byte numbers and no extra data give len 23 and a 24-byte
    // buffer.
    int len = chnType.length + sndChan.length + initWin.length + maxPack.length + fTypeSpecificData.length;
    ByteBuffer buffer = encode(len);
    buffer.put(chnType);
    buffer.put(sndChan);
    buffer.put(initWin);
    buffer.put(maxPack);
    buffer.put(fTypeSpecificData);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_OPEN(");
    sb.append(fChannelNumber);
    sb.append("): type: ");
    sb.append(fChannelType);
    sb.append(", window size: ");
    sb.append(fInitialWindowSize);
    sb.append(", max packet size: ");
    sb.append(fMaxPacketSize);
    sb.append(", type-specific data: ");
    sb.append(fTypeSpecificData.length);
    sb.append(" bytes");
    return sb.toString();
  }

  public Channel getChannel() {
    return fChannel;
  }

  public String getChannelType() {
    return fChannelType;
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

  public byte[] getTypeSpecificData() {
    return fTypeSpecificData;
  }
}
