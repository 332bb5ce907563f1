/*
 * Parses a user-authentication info request from the server into a name, an instruction, a
 * language tag and a counted list of prompts. decode reads these in wire order from the buffer and
 * fills the fields that the getters and toString read. Each prompt carries its text and an echo
 * flag.
 */
package com.draritra.ssh.packets;

import com.google.common.collect.Lists;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.List;

public class USERAUTH_INFO_REQUEST extends APacket {

  private String        fName;
  private String        fInstruction;
  private String        fLanguageTag;
  private List<Prompt>  fPrompts;

  /**
   * One prompt text, paired with whether the user's reply to it should be echoed as it is typed.
   */
  public static class Prompt {
    private String  fPrompt;
    private boolean fEcho;
  }

  public USERAUTH_INFO_REQUEST(ByteBuffer buffer) {
    super(buffer, ESSHPacketType.USERAUTH_INFO_REQUEST);
  }

  protected boolean decode(ByteBuffer buffer) {
    fName = Bytes.decodeUTF8SSHString(buffer);
    fInstruction = Bytes.decodeUTF8SSHString(buffer);
    fLanguageTag = Bytes.decodeASCIISSHString(buffer);
    // The prompt count is a 4-byte unsigned integer, so decode fails here if fewer than 4 bytes
    // remain.
    if (buffer.remaining() < 4) return false;
    // The count is read as unsigned into a long so that values above Integer.MAX_VALUE stay
    // positive; the int index is widened when the two are compared.
    long numPrompts = Bytes.decodeUnsignedInt(buffer);
    fPrompts = Lists.newArrayList();
    for (int i = 0; i < numPrompts; ++i) {
      Prompt prompt = new Prompt();
      prompt.fPrompt = Bytes.decodeUTF8SSHString(buffer);
      // The echo flag is one byte, so decode fails if nothing is left after the prompt text. On
      // failure, fPrompts keeps only the prompts read before that point.
      if (!buffer.hasRemaining()) return false;
      prompt.fEcho = Bytes.decodeBoolean(buffer);
      fPrompts.add(prompt);
    }
    return true;
  }

  protected ByteBuffer encode() {
    return null;
  }

  public String getName() {
    return fName;
  }

  public String getInstruction() {
    return fInstruction;
  }

  public String getLanguageTag() {
    return fLanguageTag;
  }

  public List<Prompt> getPrompts() {
    return fPrompts;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("USERAUTH_INFO_REQUEST:\n  Name: ");
    sb.append(fName);
    sb.append("\n  Instruction: ");
    sb.append(fInstruction);
    for (Prompt prompt : fPrompts) {
      sb.append("\n  Prompt: ");
      sb.append(prompt.fPrompt);
      sb.append("\n  Echo: ");
      sb.append(Boolean.toString(prompt.fEcho));
    }
    return sb.toString();
  }

}
