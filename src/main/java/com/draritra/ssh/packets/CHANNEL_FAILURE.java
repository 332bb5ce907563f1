/*
 * Builds and parses the channel failure message, which carries only the recipient channel's
 * unsigned 32-bit number. encode sizes the buffer as the type byte plus that number and flips it
 * for getPacket; decode rejects bodies shorter than four bytes, leaving the packet invalid.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_FAILURE packet.
 */
public class CHANNEL_FAILURE extends APacket {
  private Channel fChannel;
  private long fChannelNumber;

  /**
   * The channel is dereferenced at once, so a null channel throws here.
   */
  public CHANNEL_FAILURE(Channel channel) {
    super(ESSHPacketType.CHANNEL_FAILURE);

    fChannel = channel;
    // The recipient is the server's number for the channel, as in CLOSE, EOF and DATA.
    fChannelNumber = fChannel.getServerState().getChannelNumber();
  }

  /**
   * Received packets never set fChannel, so getChannel returns null for them and callers must use
   * getChannelNumber.
   */
  public CHANNEL_FAILURE(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.CHANNEL_FAILURE);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    if (buffer.remaining() < INT_SIZE) {
      return false;
    }

    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    return true;
  }

  @Override
  public ByteBuffer encode() {
    byte[] sndChan = Bytes.getBytesForUnsignedInt(fChannelNumber);
    int len = sndChan.length;
    ByteBuffer buffer = encode(len);
    buffer.put(sndChan);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_FAILURE(");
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
