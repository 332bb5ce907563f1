/*
 * Builds and parses channel data messages: an unsigned 32-bit channel number followed by the data
 * as an SSH binary string. The protected constructors take the packet type so
 * CHANNEL_EXTENDED_DATA can reuse these fields and the sending setup. Received packets reach
 * decode through the APacket constructor, which skips the type byte first.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_DATA packet.
 */
public class CHANNEL_DATA extends APacket {
  protected Channel fChannel;
  protected long fChannelNumber;
  protected byte[] fData;

  public CHANNEL_DATA(Channel channel, byte[] data) {
    this(ESSHPacketType.CHANNEL_DATA, channel, data);
  }

  protected CHANNEL_DATA(ESSHPacketType packetType, Channel channel, byte[] data) {
    super(packetType);
    fChannel = channel;
    fChannelNumber = fChannel.getServerState().getChannelNumber();
    fData = data;
  }

  public CHANNEL_DATA(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_DATA);
  }

  public CHANNEL_DATA(ESSHPacketType packetType, ByteBuffer buffer) {
    super(buffer, packetType);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    // Only the channel number is length-checked here; the data string is checked by
    // decodeBinaryString, and a null result from it makes the packet invalid.
    if (buffer.remaining() < INT_SIZE) {
      return false;
    }
    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fData = Bytes.decodeBinaryString(buffer);
    return fData != null;
  }

  @Override
  public ByteBuffer encode() {
    byte[] chnNumb = Bytes.getBytesForUnsignedInt(fChannelNumber);
    byte[] ourData = Bytes.getBinaryStringBytes(fData);
    // The buffer holds exactly the type byte plus these two encodings, so every byte is written
    // before flip.
    int len = chnNumb.length + ourData.length;
    ByteBuffer buffer = encode(len);
    buffer.put(chnNumb);
    buffer.put(ourData);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_DATA(");
    sb.append(fChannelNumber);
    sb.append("): data: ");
    sb.append(fData.length);
    sb.append(" bytes");
    return sb.toString();
  }

  public Channel getChannel() {
    return fChannel;
  }

  public long getChannelNumber() {
    return fChannelNumber;
  }

  public byte[] getData() {
    return fData;
  }
}
