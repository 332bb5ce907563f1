/*
 * Represents the server's acceptance of authentication. The message has no fields, so decode reads
 * nothing and toString returns just the type name.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.enums.ESSHPacketType;

import java.nio.ByteBuffer;

public class USERAUTH_SUCCESS extends APacket {
  public USERAUTH_SUCCESS(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.USERAUTH_SUCCESS);
  }

  protected boolean decode(ByteBuffer buffer) {
    return true;
  }

  protected ByteBuffer encode() {
    return null;
  }

  public String toString() {
    return "USERAUTH_SUCCESS";
  }
  
}
