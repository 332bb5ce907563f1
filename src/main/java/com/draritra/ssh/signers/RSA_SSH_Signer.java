/*
 * Signs data with an RSA private key using SHA1withRSA and builds the ssh-rsa public-key blob and
 * signature in SSH wire form. The exponent and modulus come from the key pair's producer, which
 * must be an ARSAKeyProducer.
 */
package com.draritra.ssh.signers;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.keys.ARSAKeyProducer;
import com.draritra.ssh.keys.SSHKeyPair;
import com.draritra.ssh.util.Bytes;

import java.security.Signature;

public class RSA_SSH_Signer extends ASigner {

  @Override
  public String getAlgorithm() {
    return "SHA1withRSA";
  }

  @Override
  public ESignatureType getType() {
    return ESignatureType.RSA;
  }

  @Override
  public byte[] getPublicKeyBlob(SSHKeyPair keyPair) {
    ARSAKeyProducer kp = (ARSAKeyProducer)keyPair.getProducer();
    byte[] algoName    = Bytes.getSSHASCIIBytes("ssh-rsa");
    byte[] pubExpo     = Bytes.getBytes(kp.getPublicExponent());
    byte[] modulus     = Bytes.getBytes(kp.getModulus());
    // The exponent comes before the modulus, and the name and both numbers are wrapped in one
    // outer binary string.
    return Bytes.getBinaryStringBytes(Bytes.concat(algoName, pubExpo, modulus));
  }

  @Override
  public byte[] sign(SSHSessionState state, SSHKeyPair keyPair, byte[] data) {
    try {
      Signature sig = Signature.getInstance(getAlgorithm());
      sig.initSign(keyPair.getKeyPair().getPrivate());
      sig.update(data);
      byte[] an = Bytes.getSSHASCIIBytes("ssh-rsa");
      // Unlike DSA, the RSA signature bytes are used exactly as the JCA signer returns them,
      // wrapped as a single binary string.
      byte[] sg = Bytes.getBinaryStringBytes(sig.sign());
      return Bytes.getBinaryStringBytes(Bytes.concat(an, sg));
    } catch (Exception e) {
    }
    return null;
  }

}
