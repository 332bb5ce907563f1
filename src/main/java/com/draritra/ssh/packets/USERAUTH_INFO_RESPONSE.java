/*
 * Builds the client's reply to an info request: a 4-byte count, then one UTF-8 SSH string per
 * response in list order. encode first measures every string, then asks the base encode(len) for a
 * buffer of that payload size and fills it.
 */
package com.draritra.ssh.packets;

import com.google.common.collect.Lists;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.List;

public class USERAUTH_INFO_RESPONSE extends APacket {

  private List<String> fResponses;

  public USERAUTH_INFO_RESPONSE(List<String> responses) {
    super(ESSHPacketType.USERAUTH_INFO_RESPONSE);
    fResponses = responses;
  }

  protected boolean decode(ByteBuffer buffer) {
    return true;
  }

  protected ByteBuffer encode() {
    int len = 0;
    List<byte[]> responseBytes = Lists.newArrayList();
    // Each response is converted once and kept, so the lengths summed here match the bytes written
    // below. An empty list gives len 4, for the count alone.
    for (String response : fResponses) {
      byte[] rbs = Bytes.getSSHUTF8Bytes(response);
      len = len + rbs.length;
      responseBytes.add(rbs);
    }
    
    len = len + 4; // length of count field
    ByteBuffer buffer = encode(len);
    buffer.putInt(fResponses.size());
    for (byte[] rb : responseBytes) buffer.put(rb);
    // flip sets the limit to the written end and the position to the start, so the caller reads
    // the payload from its first byte.
    buffer.flip();
    return buffer;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("USERAUTH_INFO_RESPONSE: ");
    sb.append(fResponses.size());
    sb.append(" responses");
    return sb.toString();
  }
}
