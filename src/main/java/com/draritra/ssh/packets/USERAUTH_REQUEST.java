/*
 * Builds an outgoing user-authentication request from a service name, an Auth method and a
 * credential. encode writes the user name as UTF-8, then the service and method name as ASCII
 * strings, then the bytes the Auth produces for the credential. All four parts are converted first
 * so the buffer can be sized exactly. This packet is built from values rather than parsed from a
 * buffer, so decode reads nothing.
 */
package com.draritra.ssh.packets;

import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.auth.Auth;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

public class USERAUTH_REQUEST extends APacket {

  private String      fService;
  private Auth        fAuthentication;
  private SSHCredential fCredential;

  public USERAUTH_REQUEST(String service, Auth auth, SSHCredential cred) {
    super(ESSHPacketType.USERAUTH_REQUEST);
    fAuthentication = auth;
    fService = service;
    fCredential = cred;
  }

  protected boolean decode(ByteBuffer buffer) {
    return true;
  }

  protected ByteBuffer encode() {
    byte[] userBytes     = Bytes.getSSHUTF8Bytes(fCredential.getUserName());
    byte[] serviceBytes  = Bytes.getSSHASCIIBytes(fService);
    byte[] nameBytes     = Bytes.getSSHASCIIBytes(fAuthentication.getName());
    // The method-specific tail is left entirely to the Auth, which takes what it needs from the
    // credential.
    byte[] methodBytes   = fAuthentication.encodeRequest(fCredential);
    int    len           = userBytes.length + serviceBytes.length + nameBytes.length + methodBytes.length;
    // len is the sum of all four parts, so the buffer holds exactly this payload.
    ByteBuffer buffer    = encode(len);
    buffer.put(userBytes);
    buffer.put(serviceBytes);
    buffer.put(nameBytes);
    buffer.put(methodBytes);
    buffer.flip();
    return buffer;
  }
  
  /**
   * The credential appears only as its user name, while the method is shown through the Auth's own
   * toString.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("USERAUTH_REQUEST: user: ");
    sb.append(fCredential.getUserName());
    sb.append(", service: ");
    sb.append(fService);
    sb.append(", method: ");
    sb.append(fAuthentication.toString());
    return sb.toString();
  }
}
