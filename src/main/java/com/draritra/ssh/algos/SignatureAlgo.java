/*
 * Describes one SSH signature method and passes requests for the key type, the public key blob and
 * signing to a signer from ASigner.getInstance for the stored class. Each of those three methods
 * asks for a signer again and returns null when none is returned, so callers must handle null
 * results.
 */
package com.draritra.ssh.algos;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.enums.ESignatureType;
import com.draritra.ssh.keys.SSHKeyPair;
import com.draritra.ssh.signers.ASigner;

import java.security.Provider;

public class SignatureAlgo extends Algo
   {
   private boolean fEncrypt;
   private Class<? extends ASigner> fSigner;

   public SignatureAlgo(String sshTag, int order, boolean supported, EAlgorithmStatus status, Provider provider, boolean encrypt, Class<? extends ASigner> signer)
      {
      super(sshTag, order, supported, status, provider);
      fEncrypt = encrypt;
      fSigner = signer;
      }

   /**
    * Copies the reference to the signer class, not a signer instance, so both copies get their
    * signers the same way.
    */
   public SignatureAlgo(SignatureAlgo src)
      {
      super(src);
      fEncrypt = src.fEncrypt;
      fSigner = src.fSigner;
      }

   public boolean canEncrypt()
      {
      return fEncrypt;
      }

   public Class<? extends ASigner> getSigner()
      {
      return fSigner;
      }

   public ESignatureType getType()
      {
      // A null signer gives a null type.
      ASigner signer = ASigner.getInstance(fSigner);
      return signer == null ? null : signer.getType();
      }

   public byte[] getPublicKeyBlob(SSHKeyPair keyPair)
      {
      ASigner signer = ASigner.getInstance(fSigner);
      return signer == null ? null : signer.getPublicKeyBlob(keyPair);
      }

   public byte[] sign(SSHSessionState state, SSHKeyPair keyPair, byte[] data)
      {
      ASigner signer = ASigner.getInstance(fSigner);
      return signer == null ? null : signer.sign(state, keyPair, data);
      }
   }
