/*
 * Describes one key exchange method and, once init is called, runs a per-session KEX object built
 * by reflection from a stored class. Both constructors only record settings: the key agreement
 * name, the hash name, the key length range, the host-key flag and the KEX class. init must run
 * before phase, complete, getSharedSecret or getExchangeHash, because those pass straight to the
 * KEX object. If that object cannot be built, the failure is reported on the message rather than
 * thrown.
 */
package com.draritra.ssh.algos;

import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.kex.AKEX;
import com.draritra.ssh.msgs.AMsg;

import java.lang.reflect.Constructor;
import java.security.Provider;

public class KeyExchangeAlgo extends Algo
   {
   private boolean fNeedsEncryptingHostKey;
   /**
    * Per-session exchange state built by init; it is null before init and after a failed creation.
    */
   private AKEX fKEX;
   private String fKeyAgreement;
   private String fHash;
   private int fMinKeyLen, fMaxKeyLen;
   private Class<? extends AKEX> fKEXClass;

   public KeyExchangeAlgo(String sshTag, int order, boolean supported, EAlgorithmStatus status, Provider provider, boolean needsEncryptingHostKey,
         Class<? extends AKEX> kex, int minKeyLen, int maxKeyLen, String keyAgreement, String hash)
      {
      super(sshTag, order, supported, status, provider);
      fNeedsEncryptingHostKey = needsEncryptingHostKey;
      fHash = hash;
      fKEXClass = kex;
      fKeyAgreement = keyAgreement;
      fMinKeyLen = minKeyLen;
      fMaxKeyLen = maxKeyLen;
      }

   /**
    * Copies settings only; the copy has no KEX object until its own init, so the two never share
    * exchange state.
    */
   public KeyExchangeAlgo(KeyExchangeAlgo src)
      {
      super(src);
      fNeedsEncryptingHostKey = src.fNeedsEncryptingHostKey;
      fHash = src.fHash;
      fKEXClass = src.fKEXClass;
      fKeyAgreement = src.fKeyAgreement;
      fMinKeyLen = src.fMinKeyLen;
      fMaxKeyLen = src.fMaxKeyLen;
      }

   public void init(AMsg msg)
      {
      // Cleared first so that a reused instance cannot keep an exchange from an earlier init when
      // this one fails.
      fKEX = null;
      if (fKEXClass != null)
         {
         try
            {
            // The KEX class must have a public constructor taking this algo; any reflection or
            // constructor exception leaves fKEX null, which is handled just below.
            Constructor<? extends AKEX> constr = fKEXClass.getConstructor(KeyExchangeAlgo.class);
            fKEX = constr.newInstance(this);
            }
         catch (Exception e)
            {
            // ignore it
            }
         }
      if (fKEX == null)
         {
         // Reports the failure with this algorithm's tag and returns without calling init on a KEX
         // object.
         msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Could not instantiate KEX: ", fSSHTag);
         return;
         }
      fKEX.init(msg);
      }

   public void phase(AMsg msg, byte[] serverValue)
      {
      fKEX.phase(msg, serverValue);
      }

   public void complete(AMsg msg)
      {
      fKEX.complete(msg);
      }

   public byte[] getSharedSecret()
      {
      return fKEX.getSharedSecret();
      }

   public byte[] getExchangeHash()
      {
      return fKEX.getExchangeHash();
      }

   public boolean isNeedsEncryptingHostKey()
      {
      return fNeedsEncryptingHostKey;
      }

   public AKEX getKEX()
      {
      return fKEX;
      }

   public String getHash()
      {
      return fHash;
      }

   public String getKeyAgreement()
      {
      return fKeyAgreement;
      }

   public Class<? extends AKEX> getKEXClass()
      {
      return fKEXClass;
      }

   public int getMinKeyLen()
      {
      return fMinKeyLen;
      }

   public int getMaxKeyLen()
      {
      return fMaxKeyLen;
      }
   }
