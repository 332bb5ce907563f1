/*
 * Declares a DSA signer with the SHA1withDSA algorithm and the DSA type, the same as
 * DSA_SSH_Signer. Here getPublicKeyBlob and sign return null instead of bytes.
 */
package com.draritra.ssh.signers;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.keys.SSHKeyPair;

public class DSA_PGP_Signer extends ASigner {

  @Override
  public String getAlgorithm() {
    return "SHA1withDSA";
  }

  @Override
  public ESignatureType getType() {
    return ESignatureType.DSA;
  }

  @Override
  public byte[] getPublicKeyBlob(SSHKeyPair keyPair) {
    return null;
  }
  
  @Override
  public byte[] sign(SSHSessionState state, SSHKeyPair keyPair, byte[] data) {
    return null;
  }

}
