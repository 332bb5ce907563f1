/*
 * Signs data with a DSA private key and builds the ssh-dss public-key blob and signature in SSH
 * wire form. The key values come from the key pair's producer, and the JCA signer's DER output is
 * unpacked into raw r and s values.
 */
package com.draritra.ssh.signers;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.keys.ADSAKeyProducer;
import com.draritra.ssh.keys.SSHKeyPair;
import com.draritra.ssh.util.ASN_Parser;
import com.draritra.ssh.util.Bytes;

import java.security.Signature;

public class DSA_SSH_Signer extends ASigner {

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
    // If the producer is not an ADSAKeyProducer, this cast throws ClassCastException.
    ADSAKeyProducer kp = (ADSAKeyProducer)keyPair.getProducer();
    byte[] algoName    = Bytes.getSSHASCIIBytes("ssh-dss");
    byte[] p           = Bytes.getBytes(kp.getP());
    byte[] q           = Bytes.getBytes(kp.getQ());
    byte[] g           = Bytes.getBytes(kp.getG());
    byte[] y           = Bytes.getBytes(kp.getY());
    // The blob is the algorithm name followed by p, q, g and y, all wrapped together in one outer
    // binary string.
    return Bytes.getBinaryStringBytes(Bytes.concat(algoName, p, q, g, y));
  }
  
  @Override
  public byte[] sign(SSHSessionState state, SSHKeyPair keyPair, byte[] data) {
    try {
      Signature sig = Signature.getInstance(getAlgorithm());
      sig.initSign(keyPair.getKeyPair().getPrivate());
      sig.update(data);
      // SHA1withDSA returns a DER SEQUENCE of two INTEGERs, r then s. getSequence steps into that
      // sequence before the two integers are read.
      ASN_Parser asn = new ASN_Parser(sig.sign());
      asn.getSequence();
      // ssh-dss expects r and s as two 20-byte values, but DER integers may be shorter or carry a
      // leading zero byte. toFixed with 20 brings each value to that width.
      byte[] r  = Bytes.toFixed(asn.getRawInteger(), 20);
      byte[] s  = Bytes.toFixed(asn.getRawInteger(), 20);
      byte[] an = Bytes.getSSHASCIIBytes("ssh-dss");
      byte[] sg = Bytes.getBinaryStringBytes(Bytes.concat(r,s));
      return Bytes.getBinaryStringBytes(Bytes.concat(an, sg));
    } catch (Exception e) {
    }
    return null;
  }

}
