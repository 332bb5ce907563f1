/*
 * Extends the channel data packet with an unsigned 32-bit data type code placed between the
 * channel number and the data string. It reuses the inherited channel number and data fields and
 * overrides both decode and encode so that the extra field is read and written in that middle
 * position.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.channels.Channel;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * The CHANNEL_EXTENDED_DATA packet (subclass of CHANNEL_DATA).
 */
public class CHANNEL_EXTENDED_DATA extends CHANNEL_DATA {
  /**
   * Decoding runs inside the APacket constructor, before this class's field initializers would
   * run, so giving this field an initializer would overwrite the decoded code.
   */
  private long fDataTypeCode;

  public CHANNEL_EXTENDED_DATA(Channel channel, int dataType, byte[] data) {
    super(ESSHPacketType.CHANNEL_EXTENDED_DATA, channel, data);
    fDataTypeCode = dataType;
  }

  public CHANNEL_EXTENDED_DATA(ByteBuffer buffer) {
    super(ESSHPacketType.CHANNEL_EXTENDED_DATA, buffer);
  }

  @Override
  protected boolean decode(ByteBuffer buffer) {
    // Eight bytes must remain for the two integers; the data string is then checked by its null
    // result.
    if (buffer.remaining() < INT_SIZE + INT_SIZE) { // channel number + datatypeCode
      return false;
    }

    fChannelNumber = Bytes.decodeUnsignedInt(buffer);
    fDataTypeCode = Bytes.decodeUnsignedInt(buffer);
    fData = Bytes.decodeBinaryString(buffer);
    return fData != null;
  }

  @Override
  public ByteBuffer encode() {
    byte[] chnNumb = Bytes.getBytesForUnsignedInt(fChannelNumber);
    byte[] dtaType = Bytes.getBytesForUnsignedInt(fDataTypeCode);
    byte[] ourData = Bytes.getBinaryStringBytes(fData);
    int len = chnNumb.length + dtaType.length + ourData.length;
    ByteBuffer buffer = encode(len);
    buffer.put(chnNumb);
    buffer.put(dtaType);
    buffer.put(ourData);
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CHANNEL_EXTENDED_DATA(");
    sb.append(fChannelNumber);
    sb.append("): data type code: ");
    sb.append(fDataTypeCode);
    sb.append(", data: ");
    sb.append(fData.length);
    sb.append(" bytes");
    return sb.toString();
  }

  public long getDataTypeCode() {
    return fDataTypeCode;
  }
}
