/*
 * Builds and parses the channel EOF message, which carries only one unsigned 32-bit channel number
 * after the type byte. Outgoing packets read that number from the channel's server state at
 * construction; incoming ones are decoded via the APacket constructor, and encode sizes its buffer
 * to the type byte plus the number.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_EOF packet.
 */
public class CHANNEL_EOF extends APacket {
  private Channel fChannel;
  private long fChannelNumber;

  public CHANNEL_EOF(Channel channel) {
    super(ESSHPacketType.CHANNEL_EOF);

    fChannel = channel;
    fChannelNumber = fChannel.getServerState().getChannelNumber();
  }

  public CHANNEL_EOF(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_EOF);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    // A body shorter than four bytes returns false, so the packet is marked invalid; received
    // packets have no Channel object attached.
    if (buffer.remaining() < INT_SIZE) {
      return false;
    }
    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    return true;
  }

  @Override
  public ByteBuffer encode() {
    byte[] chnNumb = Bytes.getBytesForUnsignedInt(fChannelNumber);
    int len = chnNumb.length;
    ByteBuffer buffer = encode(len);
    buffer.put(chnNumb);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_EOF(");
    sb.append(fChannelNumber);
    sb.append(")");
    return sb.toString();
  }

  public Channel getChannel() {
    return fChannel;
  }

  public long getChannelNumber() {
    return fChannelNumber;
  }
}
