/*
 * Base for the signing algorithms. Each subclass names a JCA signature algorithm and a signature
 * type, builds a public-key blob, and signs data. getInstance creates a subclass reflectively
 * through its public no-argument constructor.
 */
package com.draritra.ssh.signers;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.keys.SSHKeyPair;

import java.lang.reflect.Constructor;

public abstract class ASigner {
  public abstract String         getAlgorithm();
  public abstract ESignatureType getType();
  public abstract byte[]         getPublicKeyBlob(SSHKeyPair keyPair);
  public abstract byte[]         sign(SSHSessionState state, SSHKeyPair keyPair, byte[] data);

  public static ASigner getInstance(Class<? extends ASigner> klass) {
    try {
      Constructor<? extends ASigner> ctor = klass.getConstructor();
      return ctor.newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
